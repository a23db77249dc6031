package kd.fi.er.business.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 单据基础数据服务：组织、公司
 */
public class CoreBaseBillServiceHelper {

    /**
     * 组织（部门或公司）对应的核算组织：本组织或其最近的上级公司；找不到时为 null
     */
    public static Long getAccountOrgId(Long orgId) {
        if (orgId == null) {
            return null;
        }
        Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(orgId);
        return (Long) company.get("id");
    }

    /**
     * 组织对应的核算组织（同 getAccountOrgId(orgId)）；zeroIfNone 为 true 时，组织为空或找不到核算组织
     * 返回 0L 而不是 null，供要求非空组织 id 的调用方（如商旅集成取值）使用
     */
    public static Long getAccountOrgId(Long orgId, boolean zeroIfNone) {
        Long accountOrgId = getAccountOrgId(orgId);
        return accountOrgId == null && zeroIfNone ? Long.valueOf(0L) : accountOrgId;
    }

    /**
     * 人员新建单据时带出的默认值：org 为人员的主属部门（对象，没有任职时无此项），company 为部门所属公司，
     * costcompany 为费用承担公司（默认同公司）；公司找不到时为 null
     */
    public static Map<String, Object> createNewData(Long userId) {
        Map<String, Object> data = new HashMap<>(4);
        DynamicObject dept = (DynamicObject) CommonServiceHelper.getUserMap(userId).get("org");
        Long companyId = dept == null ? null : initCompanyByDept((Long) dept.getPkValue());
        if (dept != null) {
            data.put("org", dept);
        }
        data.put("company", companyId);
        data.put("costcompany", companyId);
        return data;
    }

    /**
     * 按部门带出单据的公司：部门所属公司（本组织或其最近的上级公司）；部门为空或找不到公司时为 null
     */
    public static Long initCompanyByDept(Long deptId) {
        if (deptId == null || deptId == 0L) {
            return null;
        }
        return (Long) OrgUnitServiceHelper.getCompanyfromOrg(deptId).get("id");
    }
}
