/*
 * Supplies defaults and ranges for expense bills: the accounting org and company behind a
 * department, new-bill defaults for a user, payee rows refreshed after the applicant changes, the
 * applicant selector filter and the company's travel expense items. Most methods resolve companies
 * through OrgUnitServiceHelper.getCompanyfromOrg. changeAccountEntry and fillAccountEntry write
 * into the bill model row by row and share the field list ACCOUNT_FIELDS.
 */
package kd.fi.er.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.bean.CostDeptF7ChangePram;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.PayerTypeEnum;

/**
 * 单据基础数据服务：组织、公司、收款信息
 */
public class CoreBaseBillServiceHelper {

    /**
     * 组织（部门或公司）对应的核算组织：本组织或其最近的上级公司；找不到时为 null
     */
    public static Long getAccountOrgId(Long orgId) {
        if (orgId == null) {
            return null;
        }
        // getCompanyfromOrg resolves the org itself or its nearest superior company, and its id
        // entry is cast to Long.
        Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(orgId);
        return (Long) company.get("id");
    }

    /**
     * 组织对应的核算组织（同 getAccountOrgId(orgId)）；zeroIfNone 为 true 时，组织为空或找不到核算组织
     * 返回 0L 而不是 null，供要求非空组织 id 的调用方（如商旅集成取值）使用
     */
    public static Long getAccountOrgId(Long orgId, boolean zeroIfNone) {
        // Reuses the single-argument overload so the two agree. Only when zeroIfNone is set does a
        // null become 0L.
        Long accountOrgId = getAccountOrgId(orgId);
        return accountOrgId == null && zeroIfNone ? Long.valueOf(0L) : accountOrgId;
    }

    /**
     * 人员新建单据时带出的默认值：org 为人员的主属部门（对象，没有任职时无此项），company 为部门所属公司，
     * costcompany 为费用承担公司（默认同公司）；公司找不到时为 null
     */
    public static Map<String, Object> createNewData(Long userId) {
        Map<String, Object> data = new HashMap<>(4);
        // The user is loaded fresh, not from cache, through getUserMap(userId).
        DynamicObject dept = (DynamicObject) CommonServiceHelper.getUserMap(userId).get("org");
        Long companyId = dept == null ? null : initCompanyByDept((Long) dept.getPkValue());
        if (dept != null) {
            data.put("org", dept);
        }
        // company and costcompany are put even when null, so both keys always exist and a new bill
        // starts with the cost-bearing company equal to the company.
        data.put("company", companyId);
        data.put("costcompany", companyId);
        return data;
    }

    /**
     * 按部门带出单据的公司：部门所属公司（本组织或其最近的上级公司）；部门为空或找不到公司时为 null
     */
    public static Long initCompanyByDept(Long deptId) {
        // A zero id is treated like null.
        if (deptId == null || deptId == 0L) {
            return null;
        }
        return (Long) OrgUnitServiceHelper.getCompanyfromOrg(deptId).get("id");
    }

    /**
     * 申请人变更后刷新收款信息：收款人类型为收款人（er_payeer）的各行改为新申请人的默认收款账户（见
     * PayeeServiceHelper.getDefaultAccount）；新申请人没有默认账户时清空这些行的收款人与账户信息
     */
    public static void changeAccountEntry(IDataModel model, Long userId) {
        // The default account is looked up once and reused for every payer row.
        DynamicObject account = PayeeServiceHelper.getDefaultAccount(userId);
        int rowCount = model.getEntryRowCount("accountentry");
        for (int row = 0; row < rowCount; row++) {
            // Rows whose payer type is not PAYER are left as they are.
            if (!PayerTypeEnum.PAYER.getType().equals(model.getValue("payertype", row))) {
                continue;
            }
            if (account != null) {
                fillAccountEntry(model, row, account);
            } else {
                // Clears exactly the fields that fillAccountEntry sets, through ACCOUNT_FIELDS. A
                // field added in one place must be added in the other too.
                for (String field : ACCOUNT_FIELDS) {
                    model.setValue(field, null, row);
                }
            }
        }
    }

    /** 收款信息分录上取自收款账户的字段 */
    private static final String[] ACCOUNT_FIELDS = {"payer", "payername", "payeraccount", "payeraccountname", "payerbank"};

    /**
     * 收款信息分录第 row 行填入收款账户（er_payeer）：收款人、收款人名称（outpayer）、银行账号、账户名称与开户银行
     */
    public static void fillAccountEntry(IDataModel model, int row, DynamicObject account) {
        model.setValue("payer", account.getPkValue(), row);
        model.setValue("payername", account.getString("outpayer"), row);
        model.setValue("payeraccount", account.getString("payeraccount"), row);
        model.setValue("payeraccountname", account.getString("payeraccountname"), row);
        model.setValue("payerbank", account.get("payerbank"), row);
    }

    /**
     * 单据申请人（bos_user）的可选范围：启用的人员中，在组织所属公司（找不到公司时为组织本身）及其下级组织
     * 任职的人员，以及当前用户本人。范围只由组织确定，各类单据相同
     *
     * @param orgId    当前组织（申请部门）
     * @param billType 单据类型标识
     */
    public static QFilter getApplierSelectFilterByCurOrgId(Long orgId, String billType) {
        Long companyId = initCompanyByDept(orgId);
        // Without a company, the org itself scopes the search. A null or zero scope gives an empty
        // org list.
        Long scopeOrgId = companyId != null ? companyId : orgId;
        List<Long> orgIds = scopeOrgId == null || scopeOrgId == 0L ? Collections.emptyList()
                : OrgUnitServiceHelper.getAllSubordinateOrgs(1L, Collections.singletonList(scopeOrgId), false);
        // The current user is always in range, through an OR with the department range.
        QFilter range = new QFilter("entryentity.dpt", "in", orgIds)
                .or(new QFilter("id", "=", RequestContext.get().getCurrUserId()));
        // Disabled users are excluded, even the current user, because enable is ANDed over the
        // whole range.
        return new QFilter("enable", "=", Boolean.TRUE).and(range);
    }

    /**
     * 费用承担部门变更后的费用承担公司：变更来自费用承担部门且部门有核算组织时取部门的核算组织，否则保留当前的费用承担
     * 公司，没有时取单据的公司；都没有时为 null
     */
    public static Long getAccountOrgId(CostDeptF7ChangePram pram) {
        // Example: a change from a cost department whose accounting org is 100 returns 100.
        // Otherwise a cost company of 200 returns 200, and a cost company of null or 0 falls back
        // to the bill company.
        if (Boolean.TRUE.equals(pram.getFromCostDept()) && pram.getCostDept() != null) {
            Long accountOrgId = getAccountOrgId(ErCommonUtils.getPk(pram.getCostDept()));
            if (accountOrgId != null) {
                return accountOrgId;
            }
        }
        Long costCompanyId = ErCommonUtils.getPk(pram.getCostCompany());
        return costCompanyId != null && costCompanyId != 0L ? costCompanyId : ErCommonUtils.getPk(pram.getCompany());
    }

    /**
     * 公司的差旅费用项目：使用组织（useorg）为该公司且已启用（enable 为 1）的 er_tripexpenseitem，按编码排序，含默认带出
     * （isdefault）、冲账（isoffset）、税率（taxrate）、费用属性（attribute）与交通工具（vehicle）
     */
    public static List<DynamicObject> getTripExpenseItems(Long companyId) {
        // Ordered by number; TripExpenseItemServiceHelper relies on this order to pick the
        // lowest-numbered match.
        DynamicObject[] items = BusinessDataServiceHelper.load("er_tripexpenseitem",
                "id,number,name,isdefault,isoffset,taxrate,attribute,vehicle",
                new QFilter[]{new QFilter("useorg", "=", companyId), new QFilter("enable", "=", "1")}, "number");
        // Wrapped in a new ArrayList so callers can modify the list.
        return new ArrayList<>(Arrays.asList(items));
    }

    /**
     * 单据申请人可选范围内的人员内码（范围见 getApplierSelectFilterByCurOrgId）
     *
     * @param orgId    当前组织（申请部门）
     * @param billType 单据类型标识
     */
    public static java.util.Set<Long> getSelectableApplierIds(Long orgId, String billType) {
        java.util.Set<Long> ids = new java.util.HashSet<>();
        // Reuses the selector's filter, so this id set and the applicant selector cover the same
        // users.
        for (DynamicObject user : kd.bos.servicehelper.QueryServiceHelper.query("bos_user", "id",
                new QFilter[]{getApplierSelectFilterByCurOrgId(orgId, billType)})) {
            ids.add(user.getLong("id"));
        }
        return ids;
    }
}
