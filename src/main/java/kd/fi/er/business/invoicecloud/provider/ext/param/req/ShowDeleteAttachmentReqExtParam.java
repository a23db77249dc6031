/*
 * Carries what opening the delete-attachment page needs: callback keys, the bill id and status,
 * the receiving organisation and the bill entity. It is a serializable bean with plain accessors
 * and no checks.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.req;

import java.io.Serializable;

/**
 * 打开删除附件页面的请求参数
 */
public class ShowDeleteAttachmentReqExtParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 发起请求的插件类名（关闭回调用） */
    private String currentPluginClassName;
    /** 回调标识 */
    private String fireKey;
    /** 单据id */
    private String billId;
    /** 收票组织id */
    private Long invoiceOrgId;
    /** 单据状态 */
    private String billStatus;
    /** 单据实体 */
    private String entityId;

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

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    /**
     * Returns the boxed id, which is null when it was never set.
     */
    public Long getInvoiceOrgId() {
        return invoiceOrgId;
    }

    public void setInvoiceOrgId(Long invoiceOrgId) {
        this.invoiceOrgId = invoiceOrgId;
    }

    /**
     * The status is held as a raw String, and this class neither restricts nor interprets its
     * values.
     */
    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public String getEntityId() {
        return entityId;
    }

    /**
     * Named entityId here but entityName in the query and validate requests; both hold the bill
     * entity as a String.
     */
    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }
}
