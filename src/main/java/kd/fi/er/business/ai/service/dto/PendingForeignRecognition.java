/*
 * Pairs a file awaiting asynchronous foreign-invoice recognition with the result object that is
 * filled in later.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;

/**
 * 待做国外发票异步识别的文件：文件与其识别结果（识别完成后补全）
 */
public class PendingForeignRecognition implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 待识别的文件 */
    private final InvoiceFileModel fileModel;

    /** 该文件的识别结果 */
    private final InvoiceRecognizeResultDTO dto;

    /**
     * Both fields are final but the objects they hold are mutable, so filling in the result later
     * means changing the stored DTO, since the field cannot be reassigned.
     */
    public PendingForeignRecognition(InvoiceFileModel fileModel, InvoiceRecognizeResultDTO dto) {
        this.fileModel = fileModel;
        this.dto = dto;
    }

    public InvoiceFileModel getFileModel() {
        return fileModel;
    }

    public InvoiceRecognizeResultDTO getDto() {
        return dto;
    }
}
