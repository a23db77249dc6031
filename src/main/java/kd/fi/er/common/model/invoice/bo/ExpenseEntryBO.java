/*
 * Groups the ids of one expense detail row with the invoice detail lines assigned to it. The three
 * ids are nullable Longs that are stored as given, and the list is the only member that starts
 * with a non-null default.
 */
package kd.fi.er.common.model.invoice.bo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 费用明细业务对象：引入发票时一行待生成的费用明细，带其费用项目、差旅项目以及归入这一行的发票明细
 */
public class ExpenseEntryBO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 明细分录 id，发票与费用的关联行指向它 */
    private Long entryId;
    /** 费用项目 id */
    private Long expenseItemId;
    /** 差旅项目 id */
    private Long tripExpenseItemId;
    /** 归入本行的发票明细 */
    private List<InvoiceItemEntryBO> invoiceItemEntryVOs = new ArrayList<>(2);

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public Long getExpenseItemId() {
        return expenseItemId;
    }

    public void setExpenseItemId(Long expenseItemId) {
        this.expenseItemId = expenseItemId;
    }

    public Long getTripExpenseItemId() {
        return tripExpenseItemId;
    }

    public void setTripExpenseItemId(Long tripExpenseItemId) {
        this.tripExpenseItemId = tripExpenseItemId;
    }

    /**
     * Returns the live list, not a copy. It starts empty with an initial capacity of 2, so callers
     * can add lines directly without a null check unless a setter call has stored null here.
     */
    public List<InvoiceItemEntryBO> getInvoiceItemEntryVOs() {
        return invoiceItemEntryVOs;
    }

    public void setInvoiceItemEntryVOs(List<InvoiceItemEntryBO> invoiceItemEntryVOs) {
        this.invoiceItemEntryVOs = invoiceItemEntryVOs;
    }

    @Override
    public String toString() {
        // Prints only the three ids and leaves out the invoice detail list, so logged output does
        // not show which invoice lines belong to this row.
        return "ExpenseEntryBO [entryId=" + entryId + ", expenseItemId=" + expenseItemId + ", tripExpenseItemId="
                + tripExpenseItemId + "]";
    }
}
