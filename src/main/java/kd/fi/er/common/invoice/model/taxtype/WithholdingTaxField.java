/*
 * A fixed set of four field keys read by withholding tax code, assigned once in the constructor.
 * The arguments run taxable amount, fallback amount, rate, tax; when a holder has no separate
 * fallback, it passes the same key twice.
 */
package kd.fi.er.common.invoice.model.taxtype;

/**
 * 代扣税计算所用的字段标识：计税金额、备用计税金额（计税金额字段没有别名时使用）、代扣税率、代扣税额
 */
public class WithholdingTaxField {

    /** 计税金额（含税） */
    public final String parentTotalAmount;
    /** 计税金额字段没有别名时改用的金额字段 */
    public final String parentTotalAmount_2;
    /** 代扣税率（百分数） */
    public final String parentTaxRate;
    /** 代扣税额 */
    public final String parentTaxAmount;

    public WithholdingTaxField(String parentTotalAmount, String parentTotalAmount_2, String parentTaxRate,
            String parentTaxAmount) {
        this.parentTotalAmount = parentTotalAmount;
        this.parentTotalAmount_2 = parentTotalAmount_2;
        this.parentTaxRate = parentTaxRate;
        this.parentTaxAmount = parentTaxAmount;
    }
}
