/*
 * Carries what opening the edit page for one invoice needs: callback keys, the receiving
 * organisation and a single serial number. It is a serializable bean with no checks.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.req;

import java.io.Serializable;

/**
 * 打开编辑发票页面的请求参数
 */
public class ShowEditInvoiceReqExtParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 发起请求的插件类名（关闭回调用） */
    private String currentPluginClassName;
    /** 回调标识 */
    private String fireKey;
    /** 收票组织id */
    private Long invoiceOrgId;
    /** 发票流水号 */
    private String serialNo;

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

    public Long getInvoiceOrgId() {
        return invoiceOrgId;
    }

    public void setInvoiceOrgId(Long invoiceOrgId) {
        this.invoiceOrgId = invoiceOrgId;
    }

    public String getSerialNo() {
        return serialNo;
    }

    /**
     * Holds a single serial number as a String, unlike the collection held by the invoice query
     * request.
     */
    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }
}
