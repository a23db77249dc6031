package kd.fi.er.business.invoicecloud.v2;

import kd.fi.er.business.invoicecloud.util.InvoiceTypeUtils;

/**
 * 一次引入发票中缓存的数据库数据，首次读取时从数据库加载，之后复用。
 */
public class DBCache {

    private InvoiceTypeGroup invoiceTypeGroup;

    /**
     * 发票类型组，首次读取时加载全部发票类型。
     */
    public InvoiceTypeGroup getInvoiceTypeGroup() {
        if (invoiceTypeGroup == null) {
            invoiceTypeGroup = new InvoiceTypeGroup(InvoiceTypeUtils.loadInvoiceModels());
        }
        return invoiceTypeGroup;
    }
}
