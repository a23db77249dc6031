/*
 * Serializable request for the extended status-switch call. Besides the bill's identity, the
 * target status, and the invoices, companies, cover and attachments, it carries the calling plugin
 * class and a fire key used on callback, plus a bill operation record. Resource starts as "4" and
 * the extension map is created with each object; all other fields start null and are set through
 * setters without checks. Callers fill it before the call and may afterwards read entries a
 * handler put into the extension map.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.model;

import java.io.Serializable;

/**
 * 切换发票状态接口参数（扩展版）
 */
public class UpdateInvoiceStatusExtParam implements Serializable {

    /**
     * Fixed at 1, so serialized copies stay readable while the field layout stays compatible.
     */
    private static final long serialVersionUID = 1L;

    /** 发起请求的插件类名（关闭回调用） */
    private String currentPluginClassName;
    /** 回调标识 */
    private String fireKey;
    /** 单据类型 */
    private String billType;
    /** 单据编号 */
    private String billNo;
    /** 单据id */
    private String billId;
    /** 实体 */
    private String entityId;
    /** 页面 */
    private String viewPage;
    /** 子系统 */
    private String appId;
    /** 发票云来源 */
    private String resource = "4";
    /** 组织id */
    private String orgId;
    /** 切换状态 */
    private String status;
    /** 发票所有人id */
    private String billUser;
    /** 是否需要占用录入发票 */
    private String verifyFlag;
    /** 所有发票信息 */
    private java.util.List<kd.fi.er.business.invoicecloud.model.InvoiceData> invoiceData;
    /** 单据公司税号-抬头信息 */
    private java.util.List<CompanyInfo> companyInfo;
    /** 单据操作记录信息 */
    private kd.fi.er.business.invoicecloud.provider.param.req.BillOperationInfo billOperation;
    /** 附件id，逗号分隔 */
    private String attachmentFids;
    /** 附件信息 */
    private java.util.List<java.util.Map<String, Object>> attachData;
    /** 封面 */
    private CoverData coverData;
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

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getViewPage() {
        return viewPage;
    }

    public void setViewPage(String viewPage) {
        this.viewPage = viewPage;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Returns "4" unless setResource has replaced it, possibly with null.
     */
    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getBillUser() {
        return billUser;
    }

    public void setBillUser(String billUser) {
        this.billUser = billUser;
    }

    /**
     * A string flag rather than a boolean; nothing here interprets its value.
     */
    public String getVerifyFlag() {
        return verifyFlag;
    }

    public void setVerifyFlag(String verifyFlag) {
        this.verifyFlag = verifyFlag;
    }

    /**
     * Invoices use the model InvoiceData type, a different type from the XHInvoiceData list in
     * XHUpdateInvoiceStatusParam, so lists cannot be passed between the two requests as they are.
     */
    public java.util.List<kd.fi.er.business.invoicecloud.model.InvoiceData> getInvoiceData() {
        return invoiceData;
    }

    public void setInvoiceData(java.util.List<kd.fi.er.business.invoicecloud.model.InvoiceData> invoiceData) {
        this.invoiceData = invoiceData;
    }

    /**
     * Company entries use the CompanyInfo class of this package.
     */
    public java.util.List<CompanyInfo> getCompanyInfo() {
        return companyInfo;
    }

    public void setCompanyInfo(java.util.List<CompanyInfo> companyInfo) {
        this.companyInfo = companyInfo;
    }

    public kd.fi.er.business.invoicecloud.provider.param.req.BillOperationInfo getBillOperation() {
        return billOperation;
    }

    public void setBillOperation(kd.fi.er.business.invoicecloud.provider.param.req.BillOperationInfo billOperation) {
        this.billOperation = billOperation;
    }

    /**
     * Attachments appear twice: as a comma-separated id string here and as a list of maps in
     * attachData. The two are stored separately and nothing keeps them in step.
     */
    public String getAttachmentFids() {
        return attachmentFids;
    }

    public void setAttachmentFids(String attachmentFids) {
        this.attachmentFids = attachmentFids;
    }

    public java.util.List<java.util.Map<String, Object>> getAttachData() {
        return attachData;
    }

    public void setAttachData(java.util.List<java.util.Map<String, Object>> attachData) {
        this.attachData = attachData;
    }

    public CoverData getCoverData() {
        return coverData;
    }

    public void setCoverData(CoverData coverData) {
        this.coverData = coverData;
    }

    /**
     * Final and without a setter: each object owns one HashMap, and callers read or add entries
     * through the returned reference.
     */
    public java.util.Map<String, Object> getExtParamMap() {
        return extParamMap;
    }
}
