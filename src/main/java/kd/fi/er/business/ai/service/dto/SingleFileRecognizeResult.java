/*
 * Sorts the outcome of recognizing one file into three lists: recognized invoices, results treated
 * as attachments, and files waiting for foreign-invoice recognition.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 单个文件的识别结果：识别出的发票、归为附件的结果与待做国外发票识别的文件
 */
public class SingleFileRecognizeResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 识别出的发票 */
    private final List<InvoiceRecognizeResultDTO> invoiceList = new ArrayList<>(2);

    /** 归为附件的结果（非发票、识别失败） */
    private final List<InvoiceRecognizeResultDTO> attachmentList = new ArrayList<>(2);

    /** 待做国外发票异步识别的文件 */
    private final List<PendingForeignRecognition> pendingForeignList = new ArrayList<>(1);

    /**
     * Each list is final, created empty with a small starting capacity, and returned directly, so
     * callers add entries through these getters and the lists are never null.
     */
    public List<InvoiceRecognizeResultDTO> getInvoiceList() {
        return invoiceList;
    }

    public List<InvoiceRecognizeResultDTO> getAttachmentList() {
        return attachmentList;
    }

    public List<PendingForeignRecognition> getPendingForeignList() {
        return pendingForeignList;
    }
}
