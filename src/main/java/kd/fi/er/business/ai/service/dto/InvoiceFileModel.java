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

    /** 文件名 */
    private String fileName;

    /** 文件服务器上的文件地址，已上传时有值 */
    private String fileUrl;

    /** 外部文件地址，需先下载上传 */
    private String url;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
