/*
 * Holds one shared field set whose taxable amount and fallback amount are both totalamount,
 * together with the invoice tab's rate and tax fields.
 */
package kd.fi.er.common.invoice.model.taxtype;

/**
 * 发票页签的代扣税字段：按价税合计计税
 */
public class InvoiceWithholdingTaxField {

    private static final WithholdingTaxField FIELD = new WithholdingTaxField("totalamount", "totalamount",
            "invwithholdingtaxrate", "invwithholdingtax");

    private InvoiceWithholdingTaxField() {
    }

    public static WithholdingTaxField getWithholdingTaxField() {
        return FIELD;
    }
}
