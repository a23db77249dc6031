/*
 * Sets tripentry as the parent, so getAllExpenseEntityEntities walks each trip's entryentity rows
 * in trip order, and swaps in the trip amount and quote-type keys. Other keys keep their defaults,
 * and the getter hands out one instance.
 */
package kd.fi.er.common.invoice.model.mapping;

/**
 * 差旅报销单的发票映射：费用明细（entryentity）为行程（tripentry）下的子分录
 */
public class TripReimburseInvoiceMappingType extends InvoiceBillMappingType {
    private static final TripReimburseInvoiceMappingType INSTANCE = new TripReimburseInvoiceMappingType();

    private TripReimburseInvoiceMappingType() {
        expenseParentEntityKey = "tripentry";
        expenseEntityKey = "entryentity";
        amountKey = "orientryamount";
        approveAmountKey = "orientryappamount";
        curApproveAmountKey = "entryappamount";
        quoteTypeKey = "detailquotetype";
    }

    public static InvoiceBillMappingType getInvoiceBillMappingType() {
        return INSTANCE;
    }
}
