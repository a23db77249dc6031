/*
 * Wraps the invoices picked for building or splitting a bill; the list starts empty, but the
 * setter accepts any list, null included.
 */
package kd.fi.er.business.invoicecloud.transf.bo;

import java.util.ArrayList;
import java.util.List;

import kd.fi.er.common.model.invoice.InvoiceVO;

/**
 * 选中的发票：生成或拆分单据时所用的发票数据，可由 JSON（{"invoiceVOs": [...]}）还原
 */
public class SelectedInvoiceInfoBO {

    private List<InvoiceVO> invoiceVOs = new ArrayList<>();

    public List<InvoiceVO> getInvoiceVOs() {
        return invoiceVOs;
    }

    public void setInvoiceVOs(List<InvoiceVO> invoiceVOs) {
        this.invoiceVOs = invoiceVOs;
    }
}
