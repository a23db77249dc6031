/*
 * One uploaded file that is ready for invoice recognition. SingleFileUploadResult collects these
 * as its ready files, apart from the files whose upload failed.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;

/**
 * 待识别的发票文件
 */
public class InvoiceFileModel implements Serializable {

    private static final long serialVersionUID = 1L;
}
