package kd.fi.er.business.invoicecloud.v2;

import java.util.List;

import kd.fi.er.business.invoicecloud.model.InvoiceTypeModel;

/**
 * 一次引入中用到的发票类型。
 */
public class InvoiceTypeGroup {

    private final List<InvoiceTypeModel> invoiceTypeModels;

    public InvoiceTypeGroup(List<InvoiceTypeModel> invoiceTypeModels) {
        this.invoiceTypeModels = invoiceTypeModels;
    }

    public List<InvoiceTypeModel> loadInvoiceTypeModels() {
        return invoiceTypeModels;
    }
}
