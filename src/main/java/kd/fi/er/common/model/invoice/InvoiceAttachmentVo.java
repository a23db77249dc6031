/*
 * Holds one invoice attachment as the invoice cloud returns it: serial number, display and
 * original file names, type code, download address and remark, all strings. It has no logic of its
 * own.
 */
package kd.fi.er.common.model.invoice;

import java.io.Serializable;

/**
 * 发票云返回的发票附件信息
 */
public class InvoiceAttachmentVo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 附件流水号，作为附件面板的 uid */
    private String serialNo;
    /** 附件名称 */
    private String attachmentName;
    /** 原始文件名 */
    private String originalFileName;
    /** 附件类型编码 */
    private String attachmentType;
    /** 附件下载地址 */
    private String localUrl;
    /** 备注 */
    private String remark;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getAttachmentName() {
        return attachmentName;
    }

    public void setAttachmentName(String attachmentName) {
        this.attachmentName = attachmentName;
    }

    /**
     * originalFileName and attachmentName are separate fields, and setting one never fills the
     * other, so code that wants a fallback name must choose between them itself.
     */
    public String getOriginalFileName() {
        return originalFileName;
    }

    public void setOriginalFileName(String originalFileName) {
        this.originalFileName = originalFileName;
    }

    public String getAttachmentType() {
        return attachmentType;
    }

    public void setAttachmentType(String attachmentType) {
        this.attachmentType = attachmentType;
    }

    /**
     * The getter returns the address string exactly as it was set; nothing here checks its form or
     * whether it is empty.
     */
    public String getLocalUrl() {
        return localUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
