/*
 * Serializable request for importing invoices from an invoice package, carrying the calling plugin
 * class for the close callback and the receiving organisation id.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.req;

import java.io.Serializable;

/**
 * 从发票包导入发票页面的请求参数
 */
public class ImportInvoiceFromInvoicePackageReqExtParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 发起请求的插件类名（关闭回调用） */
    private String currentPluginClassName;
    /** 收票组织id */
    private Long orgInvoiceId;

    public String getCurrentPluginClassName() {
        return currentPluginClassName;
    }

    public void setCurrentPluginClassName(String currentPluginClassName) {
        this.currentPluginClassName = currentPluginClassName;
    }

    /**
     * A boxed Long, so it stays null until set.
     */
    public Long getOrgInvoiceId() {
        return orgInvoiceId;
    }

    public void setOrgInvoiceId(Long orgInvoiceId) {
        this.orgInvoiceId = orgInvoiceId;
    }
}
