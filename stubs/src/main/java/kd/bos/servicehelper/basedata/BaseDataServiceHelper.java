/*
 * Stand-in for the host platform: base-data control. The plain stand-in has no sharing rules
 * between organisations, so every row of a base-data entity is visible to every organisation.
 */
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    /** The filter that admits the base data the organisation may use: here, every row. */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return QFilter.of("1=1");
    }
}
