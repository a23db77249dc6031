/*
 * Points the default mapping at the top-level withholdingentry rows; amount and approved amount
 * share one field, with separate local-currency and quote-type keys. The getter returns one shared
 * instance.
 */
package kd.fi.er.common.invoice.model.mapping;

/**
 * 代扣代缴的发票映射：代扣代缴分录（withholdingentry）
 */
public class WithholdingInvoiceMappingType extends InvoiceBillMappingType {
    private static final WithholdingInvoiceMappingType INSTANCE = new WithholdingInvoiceMappingType();

    private WithholdingInvoiceMappingType() {
        expenseEntityKey = "withholdingentry";
        amountKey = "whbursedamount";
        approveAmountKey = "whbursedamount";
        curApproveAmountKey = "whbursedcurramount";
        quoteTypeKey = "whquotetype";
    }

    public static InvoiceBillMappingType getInvoiceBillMappingType() {
        return INSTANCE;
    }
}
