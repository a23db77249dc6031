/*
 * Reuses the default mapping but points the expense rows at entryentity and all three amount keys
 * at the same actual-amount field, so amount, approved and local approved read alike.
 */
package kd.fi.er.common.invoice.model.mapping;

/**
 * 差旅付款单（核销单）的发票映射：核销行（entryentity）的实付金额作为各金额字段
 */
public class CheckingPayInvoiceMappingType extends InvoiceBillMappingType {
    private static final CheckingPayInvoiceMappingType INSTANCE = new CheckingPayInvoiceMappingType();

    private CheckingPayInvoiceMappingType() {
        expenseEntityKey = "entryentity";
        amountKey = "actentryamount";
        approveAmountKey = "actentryamount";
        curApproveAmountKey = "actentryamount";
    }

    public static InvoiceBillMappingType getInvoiceBillMappingType() {
        return INSTANCE;
    }
}
