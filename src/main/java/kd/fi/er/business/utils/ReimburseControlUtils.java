/*
 * Static helpers that resolve, per company, the expense parameters behind reimbursement quota
 * control, all read through ErCommonUtils.getEMParameter. getReimburseControlCompany picks the
 * company whose quota records are checked, while the bill's own company supplies the parameters
 * used to make that choice. enableQuota then tests a bill's entity type against an applicable-bill
 * code list.
 */
package kd.fi.er.business.utils;

import java.time.LocalDate;
import java.time.Month;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 报销额度管控：管控公司、参数设置公司和额度适用单据范围
 */
public class ReimburseControlUtils {

    /** 报账控制组织为费用承担方 */
    private static final String CONTROL_ORG_COST = "2";

    /** 额度记录（人员额度 er_reimburseamount、部门额度 er_dept_reimctl）上的管控公司字段 */
    private static final String REIM_CTL_COMPANY_FIELD = "company";

    /** 费用参数：允许报销去年的额度 */
    private static final String ALLOW_PREVIOUS_YEAR = "allowpreviousyear";

    /** 费用参数：可报销去年额度的截止月份（1-12） */
    private static final String PREVIOUS_YEAR_DEADLINE = "previousyeardeadline";

    /**
     * 额度记录上的管控公司字段
     */
    public static String getPersonReimCtlCompanyField() {
        return REIM_CTL_COMPANY_FIELD;
    }

    /**
     * 公司是否允许跨年报销：今年仍可报销去年按月、按季管控的剩余额度
     */
    public static boolean isAllowPreviousYear(Long companyId) {
        Object value = ErCommonUtils.getEMParameter(companyId, ALLOW_PREVIOUS_YEAR);
        // A stored Boolean true or the text "1" both count as enabled because the check goes
        // through toString; "yes", "0" or any other text counts as disabled.
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    /**
     * 允许跨年报销时，可报销去年额度的截止月份；未设置时为 12 月（全年可报）
     */
    public static Month deadlineMonthOfAllowPreviousYes(Long companyId) {
        Object value = ErCommonUtils.getEMParameter(companyId, PREVIOUS_YEAR_DEADLINE);
        if (value == null || value.toString().trim().isEmpty()) {
            return Month.DECEMBER;
        }
        // The stored value must be an integer from 1 to 12: non-numeric text throws
        // NumberFormatException and a number outside that range throws DateTimeException from
        // Month.of; "3" gives MARCH.
        return Month.of(Integer.parseInt(value.toString().trim()));
    }

    /**
     * 额度期间判断所用的当前日期
     */
    public static LocalDate currentLocalDate() {
        return LocalDate.now();
    }

    /**
     * 参数设置公司：单据的公司
     */
    public static DynamicObject getParameterSettingCompany(DynamicObject dataEntity) {
        return dataEntity.getDynamicObject("company");
    }

    /**
     * 额度管控公司：参数设置公司的【报账控制组织】为费用承担方（2）时取费用承担公司，否则取单据的公司
     */
    public static DynamicObject getReimburseControlCompany(DynamicObject dataEntity) {
        DynamicObject company = getParameterSettingCompany(dataEntity);
        Long companyId = ErCommonUtils.getPk(company);
        // The parameter object is compared with the string "2" by equals, so only a stored String
        // "2" selects the cost company; a null company id skips the lookup and the bill's company
        // is returned.
        if (companyId != null && CONTROL_ORG_COST.equals(ErCommonUtils.getEMParameter(companyId, "reimcontrolorgname"))) {
            return dataEntity.getDynamicObject("costcompany");
        }
        return company;
    }

    /**
     * 单据是否在额度适用单据范围内：1 日常报销单、2 差旅报销单、3 对公报销单
     */
    public static boolean enableQuota(String billEntityType, List<String> ctlBillList) {
        if (ctlBillList == null) {
            return false;
        }
        // && binds tighter than ||, so each bill code is paired with its own type check; a list
        // ["2"] accepts only a trip reimbursement bill, and an empty list accepts none.
        return ctlBillList.contains("1") && ErEntityTypeUtils.isDailyReimburseBill(billEntityType)
                || ctlBillList.contains("2") && ErEntityTypeUtils.isTripReimburseBill(billEntityType)
                || ctlBillList.contains("3") && ErEntityTypeUtils.isPublicReimburseBill(billEntityType);
    }
}
