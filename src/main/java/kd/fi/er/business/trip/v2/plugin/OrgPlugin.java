/*
 * Supplies organization ids for trip orders during integration mapping. getApplyBillOrgId reads
 * the order from map's dynamicObject and loads its trip request bill by bill number through
 * ActionLocalCache. It then lets ReqBillPlugin choose between the order's trip entry and the bill
 * header. The other methods fall back to the department of the booker or the current user, and to
 * that department's company. A "not found" result is 0, except that getOrg and getOrgByNumber
 * return null and getSettleDept turns 0 into null.
 */
package kd.fi.er.business.trip.v2.plugin;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.v2.plugin.req.ReqBillPlugin;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 商旅集成的组织取值插件：订单（映射参数 map 的 dynamicObject）的组织、公司、结算部门。
 * <p>
 * 订单带有申请单号（oabillnum）时，先取申请单中订单所属行程分录上的组织；否则取订单预订人的部门及其公司。
 * 集成引擎按"类名.方法名"调用，参数为映射参数 map 和同步日志参数。
 */
public class OrgPlugin {

    private static final Log logger = LogFactory.getLog(OrgPlugin.class);

    /** 按申请单号缓存的申请单 */
    private static final String APPLY_BILL = OrgPlugin.class.getName() + ".APPLY_BILL";
    /** 按跟踪号加部门 id 缓存的公司 id */
    private static final String COMPANY_BY_DEPT = OrgPlugin.class.getName() + ".COMPANY_BY_DEPT";

    /** 差旅申请单 */
    private static final String TRIP_REQ_BILL = "er_tripreqbill";

    /**
     * The JVM creates INSTANCE once, when getInstance first touches this holder class.
     */
    private static class InstanceHolder {
        private static final OrgPlugin INSTANCE = new OrgPlugin();
    }

    public static OrgPlugin getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * 订单所属申请单上的组织 id：billfield 为 org 时取费用承担部门（表头 costdept，行程 entrycostdept），
     * 为 std_costcenter 时取成本中心（std_costcenter，entrycostcenter），其他取费用承担公司
     * （costcompany，entrycostcompany）。订单有行程 id（没有时按出行日期定出并写回订单）时取该行程分录上的值，
     * 否则取表头的值。订单没有申请单号、申请单不存在或取不到时为 0。
     *
     * @param map       映射参数，订单在 dynamicObject 中
     * @param billfield 单据字段
     * @return 组织 id，取不到为 0
     */
    public static Long getApplyBillOrgId(Map<String, Object> map, String billfield) {
        Object orderObj = map.get("dynamicObject");
        // A map value that is not a DynamicObject, or an order rejected by hasValidOABillNum,
        // returns 0 before any bill lookup.
        if (!(orderObj instanceof DynamicObject) || !ReqBillPlugin.hasValidOABillNum((DynamicObject) orderObj)) {
            return 0L;
        }
        DynamicObject order = (DynamicObject) orderObj;
        String oaBillNum = order.getString("oabillnum").trim();
        // The cache is keyed by the trimmed bill number, so orders on the same request bill within
        // one action share a single load.
        DynamicObject appBill = ActionLocalCache.get().get(APPLY_BILL, oaBillNum, () ->
                BusinessDataServiceHelper.loadSingleFromCache(TRIP_REQ_BILL, new QFilter[]{new QFilter("billno", "=", oaBillNum)}));
        if (appBill == null) {
            logger.info("OrgPlugin.getApplyBillOrgId 申请单{}不存在", oaBillNum);
            return 0L;
        }
        String headerKey;
        String entryKey;
        // For example, billfield "org" reads costdept and entrycostdept. Any value not listed,
        // including null, reads costcompany and entrycostcompany.
        if ("org".equals(billfield)) {
            headerKey = "costdept";
            entryKey = "entrycostdept";
        } else if ("std_costcenter".equals(billfield)) {
            headerKey = "std_costcenter";
            entryKey = "entrycostcenter";
        } else {
            headerKey = "costcompany";
            entryKey = "entrycostcompany";
        }
        Object tripId = ReqBillPlugin.getOrInitTripId(order, order.getDataEntityType().getName(), appBill);
        // Reads the entry value when there is a trip id and the header value otherwise. A null
        // result becomes 0, keeping the rule that 0 means none.
        Long orgId = ReqBillPlugin.getReqBillFieldValue(appBill, tripId, headerKey, entryKey);
        return orgId == null ? 0L : orgId;
    }

    /**
     * 按编码取组织（bos_org），不存在时为 null
     */
    public static DynamicObject getOrgByNumber(String number) {
        return BusinessDataServiceHelper.loadSingleFromCache("bos_org", new QFilter[]{new QFilter("number", "=", number)});
    }

    /**
     * 按 id 取组织（bos_org），含税务登记号等字段；id 为空或组织不存在时为 null
     *
     * @param orgId  组织 id
     * @param params 映射参数中的 params（按 id 取组织时不用）
     */
    public static DynamicObject getOrg(Long orgId, Map<String, Object> params) {
        // 0 is treated the same as null, so neither triggers a load.
        if (orgId == null || orgId == 0L) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
    }

    /**
     * 订单预订人（sourcebookedid）的主属部门；订单没有预订人且 currentUserIfNone 为 true 时取当前用户的。
     * 取不到时为 0
     *
     * @param map               映射参数，订单在 dynamicObject 中
     * @param currentUserIfNone 没有预订人时是否取当前用户
     */
    public static Long getUserDeptId(Map<String, Object> map, boolean currentUserIfNone) {
        Object order = map.get("dynamicObject");
        // An order value that is not a DynamicObject leaves userId null.
        Long userId = order instanceof DynamicObject ? ErCommonUtils.getPk(((DynamicObject) order).get("sourcebookedid")) : null;
        // Both null and 0 mean no booker. For example, a booker-less order with currentUserIfNone
        // set to true uses the logged-in user.
        if ((userId == null || userId == 0L) && currentUserIfNone) {
            userId = RequestContext.get().getCurrUserId();
        }
        if (userId == null || userId == 0L) {
            return 0L;
        }
        // The user is loaded by id and passed to getDept, which prefers the department of a
        // non-part-time position.
        Long deptId = UserPlugin.getDept(BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user"));
        return deptId == null ? 0L : deptId;
    }

    /**
     * 部门所属的公司 id，同一跟踪号内按部门只取一次；部门为空或取不到公司时为 0
     *
     * @param deptId  部门 id
     * @param traceid 跟踪号
     */
    public static Long getCompanyByDeptId(Long deptId, String traceid) {
        if (deptId == null || deptId == 0L) {
            return 0L;
        }
        // The cache key joins the trace id and the department, for example "T1_100", so each
        // department's company is looked up once per trace.
        Long companyId = ActionLocalCache.get().get(COMPANY_BY_DEPT, traceid + "_" + deptId,
                () -> CoreBaseBillServiceHelper.initCompanyByDept(deptId));
        return companyId == null ? 0L : companyId;
    }

    /**
     * 订单的结算部门 id：订单的费用承担部门（expcommitdepnum），没有时取预订人（或当前用户）的部门；
     * 都取不到时为 null
     */
    public Object getSettleDept(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Object order = map.get("dynamicObject");
        Long deptId = order instanceof DynamicObject ? ErCommonUtils.getPk(((DynamicObject) order).get("expcommitdepnum")) : null;
        if (deptId == null || deptId == 0L) {
            // Passing true makes a missing booker fall back to the current user. getUserDeptId
            // returns either 0 or an id, never null, so the comparison below is always defined.
            deptId = getUserDeptId(map, true);
        }
        return deptId == 0L ? null : deptId;
    }
}
