/*
 * Carries a query for invoices by their serial numbers, with callback keys, the receiving
 * organisation and the bill id. It is a serializable bean without checks.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.req;

import java.io.Serializable;

/**
 * 按发票流水号查询发票的请求参数
 */
public class QueryInvoiceReqExtParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 发起请求的插件类名（关闭回调用） */
    private String currentPluginClassName;
    /** 回调标识 */
    private String fireKey;
    /** 收票组织id */
    private Long invoiceOrgId;
    /** 发票流水号 */
    private java.util.Collection<String> serialNos;
    /** 单据id */
    private String billId;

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

    /**
     * Returns the stored collection itself, not a copy, so changes made through it show up in this
     * object.
     */
    public java.util.Collection<String> getSerialNos() {
        return serialNos;
    }

    /**
     * Keeps the caller's reference. The declared type is only Collection, so whatever set or list
     * is passed in decides the order and whether duplicates remain.
     */
    public void setSerialNos(java.util.Collection<String> serialNos) {
        this.serialNos = serialNos;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }
}
