/*
 * Holds one shared field set: taxable amount expeapproveamount, fallback expenseamount, and the
 * expense tab's rate and tax fields; the class cannot be instantiated.
 */
package kd.fi.er.common.invoice.model.taxtype;

/**
 * 费用明细页签的代扣税字段：按核定金额计税，核定金额字段没有别名时按报销金额计税
 */
public class ExpenseWithholdingTaxField {

    private static final WithholdingTaxField FIELD = new WithholdingTaxField("expeapproveamount", "expenseamount",
            "withholdingtaxrate", "withholdingtaxamount");

    private ExpenseWithholdingTaxField() {
    }

    public static WithholdingTaxField getWithholdingTaxField() {
        return FIELD;
    }
}
