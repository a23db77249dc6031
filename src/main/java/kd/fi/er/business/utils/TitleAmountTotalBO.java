/*
 * Immutable pair of header totals, the reimbursement amount and the approved amount, set once by
 * the constructor and read through two getters.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;

/**
 * 单据头金额合计：报销金额与核定金额（本位币）
 */
public class TitleAmountTotalBO {

    private final BigDecimal amountTotal;
    private final BigDecimal approveAmountTotal;

    public TitleAmountTotalBO(BigDecimal amountTotal, BigDecimal approveAmountTotal) {
        // Both values are stored as given, with no null check.
        this.amountTotal = amountTotal;
        this.approveAmountTotal = approveAmountTotal;
    }

    public BigDecimal getAmountTotal() {
        return amountTotal;
    }

    public BigDecimal getApproveAmountTotal() {
        return approveAmountTotal;
    }
}
