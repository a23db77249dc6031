package kd.fi.er.business.utils;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;

/**
 * 费用参数读取：按公司（组织）取费控参数并转为所需类型
 */
public class SystemParamterUtil {

    /** 单据关闭延迟天数 */
    private static final String BILL_CLOSE_DELAY_DAYS = "billclosedelaydays";
    /** 启用差旅标准 */
    private static final String ENABLE_TRIP_STANDARD = "enabletripstandard";
    /** 差旅报销行程编辑方式 */
    private static final String TRIP_REIMBURSE_TYPE = "tripreimbursetype";
    /** 无纸化报账 */
    private static final String PAPERLESS_REPORT = "paperlessreport";

    private static boolean getBoolean(Long companyId, String name) {
        Object value = companyId == null ? null : ErCommonUtils.getEMParameter(companyId, name);
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    /**
     * 公司是否启用差旅标准
     */
    public static boolean isEnableTripStandard(long companyId) {
        return getBoolean(companyId, ENABLE_TRIP_STANDARD);
    }

    /**
     * 公司是否启用无纸化报账
     */
    public static boolean isPaperlessReport(Long companyId) {
        return getBoolean(companyId, PAPERLESS_REPORT);
    }

    /**
     * 已付款单据自动关闭的延迟天数，未设置时为 0
     */
    public static int getBilllCloseDelayDays(long orgId) {
        Object value = ErCommonUtils.getEMParameter(orgId, BILL_CLOSE_DELAY_DAYS);
        if (value == null || value.toString().trim().isEmpty()) {
            return 0;
        }
        return Integer.parseInt(value.toString().trim());
    }

    /**
     * 当前用户所在公司（主属部门所属公司）的差旅报销行程编辑方式，取不到公司时为 null
     */
    public static String getTripReimburseTypeByCurrentUser() {
        Map<String, Object> userMap = CommonServiceHelper.getUserMap(RequestContext.get().getCurrUserId());
        DynamicObject dept = (DynamicObject) userMap.get("org");
        Object companyId = dept == null ? null : OrgUnitServiceHelper.getCompanyfromOrg(dept.getPkValue()).get("id");
        if (companyId == null) {
            return null;
        }
        Object value = ErCommonUtils.getEMParameter((Long) companyId, TRIP_REIMBURSE_TYPE);
        return value == null ? null : value.toString();
    }
}
