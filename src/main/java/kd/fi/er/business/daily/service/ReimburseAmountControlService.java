/*
 * Reads a company's reimbursement limit control type from the expense parameters and returns it as
 * text.
 */
package kd.fi.er.business.daily.service;

import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 报销额度控制：公司的额度控制参数
 */
public class ReimburseAmountControlService {

    /** 费用参数：报销额度控制类型 */
    private static final String REIMBURSE_LIMIT_CONTROL_TYPE = "reimburselimitcontroltype";

    private ReimburseAmountControlService() {
    }

    /**
     * 公司的报销额度控制类型（费用参数 reimburselimitcontroltype）：1 按人员额度控制，2 按部门额度控制；未设置时为 null
     *
     * @param companyId 公司主键
     */
    public static String getReimburseLimitControlType(Long companyId) {
        // A null company skips the parameter lookup, and any non-null value is turned into text
        // with toString.
        Object value = companyId == null ? null : ErCommonUtils.getEMParameter(companyId, REIMBURSE_LIMIT_CONTROL_TYPE);
        return value == null ? null : value.toString();
    }
}
