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
}
