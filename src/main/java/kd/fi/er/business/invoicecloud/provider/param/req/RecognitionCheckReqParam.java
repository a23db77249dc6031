/*
 * Holder of the values for recognising and verifying an invoice file: download address, file type,
 * receiving organisation, verify flag, bill type and a list of company titles with tax numbers.
 * Unlike the other request holders here it does not implement Serializable and declares no
 * serialVersionUID.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

/**
 * 发票文件识别并查验的请求参数
 */
public class RecognitionCheckReqParam {

    /** 文件下载地址 */
    private String fileDownUrl;
    /** 文件类型 */
    private String fileType;
    /** 收票组织 */
    private Long orgId;
    /** 是否查验：1 查验 */
    private String verifyFlag;
    /** 单据类型（单据标识） */
    private String billType;

    public void setFileDownUrl(String fileDownUrl) {
        this.fileDownUrl = fileDownUrl;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * Takes the flag as a string and stores it unchecked; a value other than the one named in the
     * field comment is kept as is.
     */
    public void setVerifyFlag(String verifyFlag) {
        this.verifyFlag = verifyFlag;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    /** 企业抬头与税号 */
    private java.util.List<kd.fi.er.business.invoicecloud.model.UpdateInvoiceStatusParam.CompanyInfo> companyInfo;

    /**
     * Keeps the caller's list itself, so later changes to that list show in this request.
     */
    public void setCompanyInfo(java.util.List<kd.fi.er.business.invoicecloud.model.UpdateInvoiceStatusParam.CompanyInfo> companyInfo) {
        this.companyInfo = companyInfo;
    }

    public java.util.List<kd.fi.er.business.invoicecloud.model.UpdateInvoiceStatusParam.CompanyInfo> getCompanyInfo() {
        return companyInfo;
    }

    public String getFileDownUrl() {
        return fileDownUrl;
    }

    public String getFileType() {
        return fileType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getVerifyFlag() {
        return verifyFlag;
    }

    public String getBillType() {
        return billType;
    }
}
