/*
 * Serializable holder of one value, the receiving organisation id, for the page that imports
 * invoices from an invoice package.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

import java.io.Serializable;

/**
 * 从发票包导入发票页面的请求参数
 */
public class ImportInvoiceFromInvoicePackageParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 收票组织id */
    private Long orgInvoiceId;

    public Long getOrgInvoiceId() {
        return orgInvoiceId;
    }

    public void setOrgInvoiceId(Long orgInvoiceId) {
        this.orgInvoiceId = orgInvoiceId;
    }
}
