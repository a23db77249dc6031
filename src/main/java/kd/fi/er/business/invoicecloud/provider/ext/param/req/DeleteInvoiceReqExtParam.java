/*
 * Serializable request for unlinking invoices from a bill, carrying the calling plugin class, a
 * callback key and the receiving organisation id.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.req;

import java.io.Serializable;

/**
 * 解除发票与单据关联的请求参数
 */
public class DeleteInvoiceReqExtParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 发起请求的插件类名（关闭回调用） */
    private String currentPluginClassName;
    /** 回调标识 */
    private String fireKey;
    /** 收票组织id */
    private Long orgId;

    public String getCurrentPluginClassName() {
        return currentPluginClassName;
    }

    public void setCurrentPluginClassName(String currentPluginClassName) {
        this.currentPluginClassName = currentPluginClassName;
    }

    public String getFireKey() {
        return fireKey;
    }

    public void setFireKey(String fireKey) {
        this.fireKey = fireKey;
    }

    /**
     * The id is a boxed Long, so an unset organisation reads as null, not 0.
     */
    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}
