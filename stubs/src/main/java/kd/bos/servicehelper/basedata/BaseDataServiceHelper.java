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

    /** The base data the organisation may use that meets the filter, as loaded objects by primary key. */
    public static java.util.Map<Object, kd.bos.dataentity.entity.DynamicObject> queryBaseDataFromCache(
            String entityName, Long orgId, QFilter filter, String selectFields) {
        java.util.Map<Object, kd.bos.dataentity.entity.DynamicObject> out = new java.util.LinkedHashMap<>();
        QFilter[] filters = {getBaseDataFilter(entityName, orgId), filter};
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.host.Query.find(entityName, filters, null)) {
            out.put(row.getPkValue(), row);
        }
        return out;
    }

    /** The filter "id in (...)" over the ids of the base data the organisation may use: here, every row. */
    public static QFilter getBaseDataIdInFilter(String entityName, Long orgId) {
        java.util.List<Object> ids = new java.util.ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.host.MemStore.get().rows(entityName)) {
            ids.add(row.getPkValue());
        }
        return new QFilter("id", "in", ids);
    }
}
