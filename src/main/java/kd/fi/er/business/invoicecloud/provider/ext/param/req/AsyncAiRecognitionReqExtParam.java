/*
 * Serializable request for submitting a file to asynchronous invoice recognition. It carries the
 * organisation number, where to download the file, the file type, whether to check the invoice,
 * and the bill type.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.req;

import java.io.Serializable;

/**
 * 异步智能识别发票文件的请求参数
 */
public class AsyncAiRecognitionReqExtParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 组织编码 */
    private String orgNumber;
    /** 文件下载地址 */
    private String fileDownUrl;
    /** 文件类型 */
    private String fileType;
    /** 是否查验：1 查验 */
    private String verifyFlag;
    /** 单据类型 */
    private String billType;

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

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

    /**
     * Held as a string and passed through unchecked, so any value other than the documented one is
     * kept as given.
     */
    public String getVerifyFlag() {
        return verifyFlag;
    }

    public void setVerifyFlag(String verifyFlag) {
        this.verifyFlag = verifyFlag;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }
}
