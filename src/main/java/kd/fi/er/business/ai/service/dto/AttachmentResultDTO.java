/*
 * One attachment outcome from invoice recognition or upload. InvoiceRecognizeResponse and
 * UploadRecognizeResponse list these as attachments, and SingleFileUploadResult and
 * UploadRecognizeResponse also use it for files whose upload failed.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;

/**
 * 附件结果数据传输对象
 */
public class AttachmentResultDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 文件地址 */
    private String fileUrl;

    /** 文件名 */
    private String fileName;

    /** 是否成功 */
    private boolean status;

    /** 结果码：0000 成功，9999 失败 */
    private String errorCode;

    /** 结果说明 */
    private String msg;

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
