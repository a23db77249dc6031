/*
 * Holds the recognition phase output as three lists: recognized invoices, attachments, and files
 * whose upload failed, with the last also using AttachmentResultDTO.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 发票识别阶段响应结果 DTO。
 */
public class UploadRecognizeResponse implements Serializable {

    /**识别成功的发票列表*/
    private List<InvoiceResultDTO> invoiceList;

    /**附件列表*/
    private List<AttachmentResultDTO> attachmentList;

    /**上传失败的文件列表*/
    private List<AttachmentResultDTO> uploadFailedList;


    public List<InvoiceResultDTO> getInvoiceList() { return invoiceList; }

    public void setInvoiceList(List<InvoiceResultDTO> invoiceList) { this.invoiceList = invoiceList; }

    public List<AttachmentResultDTO> getAttachmentList() { return attachmentList; }

    public void setAttachmentList(List<AttachmentResultDTO> attachmentList) { this.attachmentList = attachmentList; }

    /**
     * Unlike SingleFileUploadResult, the lists here are not created up front, so each getter
     * returns null until its setter runs.
     */
    public List<AttachmentResultDTO> getUploadFailedList() { return uploadFailedList; }

    public void setUploadFailedList(List<AttachmentResultDTO> uploadFailedList) { this.uploadFailedList = uploadFailedList; }
}
