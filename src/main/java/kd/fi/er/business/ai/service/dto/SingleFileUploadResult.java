/*
 * Collects, for one uploaded file, the InvoiceFileModel entries ready for processing and the
 * AttachmentResultDTO entries that failed.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 单个文件上传结果，包含待处理文件与上传失败列表。
 */
public class SingleFileUploadResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<InvoiceFileModel> readyFiles;

    private final List<AttachmentResultDTO> uploadFailedList;

    /**
     * Both lists are created here as final fields with no setters, so they are never null and
     * callers add entries through the getters. The 2 is only the starting capacity.
     */
    public SingleFileUploadResult() {
        this.readyFiles = new ArrayList<>(2);
        this.uploadFailedList = new ArrayList<>(2);
    }

    public List<InvoiceFileModel> getReadyFiles() {
        return readyFiles;
    }

    public List<AttachmentResultDTO> getUploadFailedList() {
        return uploadFailedList;
    }
}
