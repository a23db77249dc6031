/*
 * Carries a request to switch invoice status: callback keys, the app and bill identifiers, the
 * bill's owner, buyer details, the cover, the invoices, the attachments and a set of String flags,
 * plus a map for extra values. Every identifier here is a String, including the organisation id
 * that other requests hold as a Long. Because it is serializable, Java serialization needs every
 * nested object and list element, and each value put into the map, to be serializable too.
 * Accessors store and return references without copying. Apart from the final map and the false
 * default of the boolean, every field starts null.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.req;

import java.io.Serializable;

/**
 * 星瀚发票云切换发票状态的请求参数（扩展版）
 */
public class XHUpdateInvoiceStatusReqExtParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 发起请求的插件类名（关闭回调用） */
    private String currentPluginClassName;
    /** 回调标识 */
    private String fireKey;
    /** 子系统 */
    private String appId;
    /** 单据id */
    private String billId;
    /** 单据编号 */
    private String billNo;
    /** 单据类型 */
    private String billType;
    /** 发票所有人id */
    private String billUser;
    /** 企业抬头与税号 */
    private java.util.List<kd.fi.er.business.invoicecloud.provider.ext.param.model.CompanyInfo> companyInfo;
    /** 封面 */
    private kd.fi.er.business.invoicecloud.provider.ext.param.model.CoverData coverData;
    /** 单据实体（发票云所用名称） */
    private String entityId;
    /** 发票 */
    private java.util.List<kd.fi.er.business.invoicecloud.model.XHInvoiceData> invoiceData;
    /** 组织id */
    private String orgId;
    /** 发票云来源 */
    private String resource;
    /** 切换状态 */
    private String status;
    /** 是否需要占用录入发票 */
    private String verifyFlag;
    /** 页面 */
    private String viewPage;
    /** 附件 */
    private java.util.List<kd.fi.er.common.model.invoice.xh.AttachData> attachData;
    /** 是否更新发票与附件的关联：1 是 */
    private String updateAttachRelation;
    /** 单据是否同票多报 */
    private boolean isAllowRepeat;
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

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getBillUser() {
        return billUser;
    }

    public void setBillUser(String billUser) {
        this.billUser = billUser;
    }

    public java.util.List<kd.fi.er.business.invoicecloud.provider.ext.param.model.CompanyInfo> getCompanyInfo() {
        return companyInfo;
    }

    public void setCompanyInfo(java.util.List<kd.fi.er.business.invoicecloud.provider.ext.param.model.CompanyInfo> companyInfo) {
        this.companyInfo = companyInfo;
    }

    public kd.fi.er.business.invoicecloud.provider.ext.param.model.CoverData getCoverData() {
        return coverData;
    }

    public void setCoverData(kd.fi.er.business.invoicecloud.provider.ext.param.model.CoverData coverData) {
        this.coverData = coverData;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public java.util.List<kd.fi.er.business.invoicecloud.model.XHInvoiceData> getInvoiceData() {
        return invoiceData;
    }

    public void setInvoiceData(java.util.List<kd.fi.er.business.invoicecloud.model.XHInvoiceData> invoiceData) {
        this.invoiceData = invoiceData;
    }

    public String getOrgId() {
        return orgId;
    }

    /**
     * Takes a String, not the Long used for organisation ids elsewhere, so callers convert the id
     * before setting it.
     */
    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getStatus() {
        return status;
    }

    /**
     * The target status is a free String; this class enforces no set of allowed values.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public String getVerifyFlag() {
        return verifyFlag;
    }

    /**
     * Stored as a String flag, and nothing here maps it to a boolean.
     */
    public void setVerifyFlag(String verifyFlag) {
        this.verifyFlag = verifyFlag;
    }

    public String getViewPage() {
        return viewPage;
    }

    public void setViewPage(String viewPage) {
        this.viewPage = viewPage;
    }

    public java.util.List<kd.fi.er.common.model.invoice.xh.AttachData> getAttachData() {
        return attachData;
    }

    /**
     * Stores the attachment list reference. It and the invoice list are independent, and nothing
     * here relates the entries of one to the other.
     */
    public void setAttachData(java.util.List<kd.fi.er.common.model.invoice.xh.AttachData> attachData) {
        this.attachData = attachData;
    }

    public String getUpdateAttachRelation() {
        return updateAttachRelation;
    }

    /**
     * Any String is accepted; the class does not check the value.
     */
    public void setUpdateAttachRelation(String updateAttachRelation) {
        this.updateAttachRelation = updateAttachRelation;
    }

    /**
     * A boolean getter written as getIsAllowRepeat. With the matching setter, bean tools see a
     * property named isAllowRepeat, so renaming either method changes that name.
     */
    public boolean getIsAllowRepeat() {
        return isAllowRepeat;
    }

    public void setIsAllowRepeat(boolean isAllowRepeat) {
        this.isAllowRepeat = isAllowRepeat;
    }

    /**
     * Returns the same map instance each time. It is created empty with the object and cannot be
     * replaced, so callers add and read entries through it.
     */
    public java.util.Map<String, Object> getExtParamMap() {
        return extParamMap;
    }
}
