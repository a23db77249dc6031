/*
 * Builds a QuotaCtrlMode for a query only when ctrlMode is 1 or 2 and ctrlMethod is one that
 * getPeriod recognizes, probing it with the current month; otherwise, a null query included, it
 * returns null.
 */
package kd.fi.er.business.reimamountctl.mode;

import java.time.YearMonth;

import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;

/**
 * 按额度查询条件取额度控制模式：仅个人额度（1）、部门额度（2）且控制周期可识别时有，其他为 null
 */
public class QuotaCtrlModeFactory {

    public static QuotaCtrlMode getQuotaCtrlMode(QuotaAmountBO quotaAmountBO) {
        if (quotaAmountBO == null
                || !("1".equals(quotaAmountBO.getCtrlMode()) || "2".equals(quotaAmountBO.getCtrlMode()))) {
            return null;
        }
        if (QuotaCtrlMode.getPeriod(quotaAmountBO.getCtrlMethod(), YearMonth.now()) == null) {
            return null;
        }
        return new QuotaCtrlMode(quotaAmountBO.getCtrlMethod());
    }
}
