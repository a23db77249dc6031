/*
 * Carries one file to be recognised and optionally checked: where to download it, its type, the
 * organisation, the bill, and the buyer details to match against. It is a serializable bean with
 * plain accessors. Nothing is validated or defaulted, so unset fields stay null.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.req;

import java.io.Serializable;

/**
 * 发票文件识别并查验的请求参数（扩展版）
 */
public class RecognitionCheckReqExtParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 文件下载地址 */
    private String fileDownUrl;
    /** 文件类型 */
    private String fileType;
    /** 收票组织id */
    private Long orgId;
    /** 是否查验：1 查验 */
    private String verifyFlag;
    /** 单据类型 */
    private String billType;
    /** 单据id */
    private String billId;
    /** 企业抬头与税号 */
    private java.util.List<kd.fi.er.business.invoicecloud.provider.ext.param.model.CompanyInfo> companyInfo;

    public String getFileDownUrl() {
        return fileDownUrl;
    }

    public void setFileDownUrl(String fileDownUrl) {
        this.fileDownUrl = fileDownUrl;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getVerifyFlag() {
        return verifyFlag;
    }

    /**
     * Stored as a String, not a boolean, so any value passes through unchanged. The class itself
     * gives no meaning to any value.
     */
    public void setVerifyFlag(String verifyFlag) {
        this.verifyFlag = verifyFlag;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public java.util.List<kd.fi.er.business.invoicecloud.provider.ext.param.model.CompanyInfo> getCompanyInfo() {
        return companyInfo;
    }

    /**
     * Keeps the caller's list reference without copying, so later changes to that list are seen
     * here.
     */
    public void setCompanyInfo(java.util.List<kd.fi.er.business.invoicecloud.provider.ext.param.model.CompanyInfo> companyInfo) {
        this.companyInfo = companyInfo;
    }
}
