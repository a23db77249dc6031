/*
 * Carries what showing invoices needs: callback keys, the organisation, the operation mode, where
 * to take the invoices from, their serial numbers, the bill, the related entry, and whether the
 * caller is a PC client. Besides these inputs it owns one mutable map, so the same instance is
 * also where extra values are found after a call. It is serializable, and Java serialization
 * succeeds only if every value put into that map is serializable. Both boolean flags default to
 * false.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.req;

import java.io.Serializable;

/**
 * 查看发票的请求参数（扩展版）
 */
public class ShowInvoiceUrlReqExtParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 发起请求的插件类名（关闭回调用） */
    private String currentPluginClassName;
    /** 回调标识 */
    private String fireKey;
    /** 收票组织id */
    private Long orgId;
    /** 操作方式 */
    private String optMode;
    /** 是否取单据中的发票 */
    private boolean fromDb;
    /** 发票流水号 */
    private java.util.List<String> serialNos;
    /** 单据在发票云的单据号 */
    private String billId;
    /** 关联单据id */
    private String relevanceExpenseId;
    /** 是否 PC 端 */
    private boolean pc;
    /** 扩展参数：调用方写入返回的 map */
    private final java.util.Map<String, Object> extParamMap = new java.util.HashMap<>();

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

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getOptMode() {
        return optMode;
    }

    public void setOptMode(String optMode) {
        this.optMode = optMode;
    }

    public boolean isFromDb() {
        return fromDb;
    }

    /**
     * A primitive flag, so an unset request reads as false rather than null.
     */
    public void setFromDb(boolean fromDb) {
        this.fromDb = fromDb;
    }

    public java.util.List<String> getSerialNos() {
        return serialNos;
    }

    /**
     * Stores the caller's list without copying it.
     */
    public void setSerialNos(java.util.List<String> serialNos) {
        this.serialNos = serialNos;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getRelevanceExpenseId() {
        return relevanceExpenseId;
    }

    public void setRelevanceExpenseId(String relevanceExpenseId) {
        this.relevanceExpenseId = relevanceExpenseId;
    }

    public boolean isPc() {
        return pc;
    }

    public void setPc(boolean pc) {
        this.pc = pc;
    }

    /**
     * Returns the live map created with the object. It is never null and never replaced, because
     * the field is final and has no setter. Entries are added through this reference, and as a
     * HashMap it keeps no order and allows a null key.
     */
    public java.util.Map<String, Object> getExtParamMap() {
        return extParamMap;
    }
}
