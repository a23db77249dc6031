/*
 * Pairs two lists from invoice recognition, one of InvoiceResultDTO and one of
 * AttachmentResultDTO, in a single serializable response.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 发票识别响应数据传输对象
 * <p>
 * 包含：
 * <ul>
 *     <li>{@link #invoiceList} — 已识别的发票列表</li>
 *     <li>{@link #attachmentList} — 附件列表</li>
 * </ul>
 *
 * @see InvoiceResultDTO
 * @see AttachmentResultDTO
 */
public class InvoiceRecognizeResponse implements Serializable {

    /**
     * 已识别的发票列表
     */
    private List<InvoiceResultDTO> invoiceList;

    /**
     * 附件列表
     */
    private List<AttachmentResultDTO> attachmentList;

    /**
     * Returns the stored list reference, so a caller that adds to it changes this response. It is
     * null until setInvoiceList runs.
     */
    public List<InvoiceResultDTO> getInvoiceList() {
        return invoiceList;
    }

    public void setInvoiceList(List<InvoiceResultDTO> invoiceList) {
        this.invoiceList = invoiceList;
    }

    public List<AttachmentResultDTO> getAttachmentList() {
        return attachmentList;
    }

    public void setAttachmentList(List<AttachmentResultDTO> attachmentList) {
        this.attachmentList = attachmentList;
    }
}
