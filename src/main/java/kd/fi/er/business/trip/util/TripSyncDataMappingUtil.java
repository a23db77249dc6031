/*
 * Queries er_tripsync_datamapping into key/value maps and uses such a map to pick the supplier's
 * budget-center id for a trip request bill. getDataMappingMapByFilter builds the map from any two
 * selected fields. getBudgetCenterId walks a comma-separated order of organization roles on the
 * TripReqbillModel and returns the mapped id of the first organization whose mapping is not blank.
 */
package kd.fi.er.business.trip.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.model.TripReqbillModel;

/**
 * 商旅同步的数据映射（er_tripsync_datamapping）：本系统的数据（服务商 server、数据类型 datatype、
 * 内部数据 innerdataid）与服务商一方的数据（outdataid）的对照
 */
public class TripSyncDataMappingUtil {

    private static final String DATA_MAPPING = "er_tripsync_datamapping";

    /** 取预算中心时组织的默认次序：费用承担部门、部门、费用承担公司、公司 */
    private static final String DEFAULT_BUDGET_CENTER_ORDER = "costdept,dept,costcompany,company";

    private TripSyncDataMappingUtil() {
    }

    /**
     * 按条件查数据映射，以 keyField 的值为键、valueField 的值为值；键重复时后查到的为准
     *
     * @param filter     条件
     * @param keyField   作为键的字段，如 innerdataid
     * @param valueField 作为值的字段，如 outdataid
     */
    public static Map<Object, Object> getDataMappingMapByFilter(QFilter filter, String keyField, String valueField) {
        // LinkedHashMap keeps the rows in query order, and put replaces an earlier entry, so with
        // duplicate keys the last row wins.
        Map<Object, Object> mapping = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(DATA_MAPPING, keyField + "," + valueField,
                new QFilter[]{filter})) {
            // A row whose key field is null is stored under a null key, which LinkedHashMap
            // allows.
            mapping.put(row.get(keyField), row.get(valueField));
        }
        return mapping;
    }

    /**
     * 单据的预算中心：按次序取第一个有映射的组织映射到的服务商预算中心 id；都没有映射时为 null
     *
     * @param order      组织的次序，逗号分隔的 costdept、dept、costcompany、company；为空时为默认次序
     *                   （费用承担部门、部门、费用承担公司、公司）
     * @param model      单据的组织
     * @param orgMapping 内部组织 id -> 服务商预算中心 id
     */
    public static Object getBudgetCenterId(String order, TripReqbillModel model, Map<Object, Object> orgMapping) {
        // A null or whitespace-only order falls back to the default. A given order is not checked,
        // and unknown names are skipped in the loop.
        String orgOrder = order == null || order.trim().isEmpty() ? DEFAULT_BUDGET_CENTER_ORDER : order;
        // With a null mapping the loop runs over an empty array, so the method returns null
        // without reading the model.
        for (String org : orgMapping == null ? new String[0] : orgOrder.split(",")) {
            Long orgId;
            switch (org.trim()) {
                case "costdept":
                    orgId = model.getCostdeptId();
                    break;
                case "dept":
                    orgId = model.getDeptId();
                    break;
                case "costcompany":
                    orgId = model.getCostCompanyId();
                    break;
                case "company":
                    orgId = model.getCompanyId();
                    break;
                default:
                    // An unknown role name, for example "dep", yields null and is skipped by the
                    // next check.
                    orgId = null;
            }
            if (orgId == null) {
                continue;
            }
            // Keys may be Long or String, so the Long id is tried first and its text second. For
            // example, id 100L finds the key "100" when 100L is absent.
            Object outId = orgMapping.containsKey(orgId) ? orgMapping.get(orgId) : orgMapping.get(String.valueOf(orgId));
            // A blank outside id counts as unmapped, so the next role is tried. For example, order
            // "dept,company" with dept mapped to " " and company to "BC1" returns "BC1".
            if (outId != null && !outId.toString().trim().isEmpty()) {
                return outId;
            }
        }
        return null;
    }
}
