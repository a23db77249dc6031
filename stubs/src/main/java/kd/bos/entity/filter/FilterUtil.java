/*
 * Stand-in for the host platform: the filters a basedata field's selection list (F7) is built with.
 * No filter schemes or data rules are configured here: a field offers its enabled basedata
 * ("enable" = 1), and data permission grants every row.
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

public class FilterUtil {

    /** The field's own filters: only enabled basedata is offered. */
    public static List<QFilter> buildBaseDataPropertyQFilters(IDataModel model, String baseEntityId,
            BasedataProp property, String appId, String permissionItemId) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("enable", "=", "1"));
        return filters;
    }

    /** Data permission of the current user on the entity: no data rules here, so no filter. */
    public static List<QFilter> buildDataPermissionFilter(String entityNumber, boolean includeOrgPermission,
            boolean includeDataRule) {
        return Collections.emptyList();
    }
}
