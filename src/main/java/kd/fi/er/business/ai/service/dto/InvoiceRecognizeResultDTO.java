/*
 * Records the outcome of recognizing one file, or one invoice found in a file: its name and
 * location, a success flag with a result code and message, and the invoice data as a fastjson
 * JSONObject.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;

import com.alibaba.fastjson.JSONObject;

/**
 * 单个文件（或文件中一张发票）的识别结果
 */
public class InvoiceRecognizeResultDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 文件名，一个文件识别出多张发票时追加序号 */
    private String fileName;

    /** 文件地址 */
    private String fileUrl;

    /** 是否识别成功 */
    private boolean status;

    /** 结果码：0000 成功，9999 失败 */
    private String errorCode;

    /** 结果说明 */
    private String msg;

    /** 识别出的发票（发票云原样 JSON），附件时为空 */
    private JSONObject invoiceJson;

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

    /**
     * status is a primitive boolean, so a result that was never marked reads as failed; it is
     * stored apart from errorCode, and nothing here keeps the two in agreement.
     */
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

    /**
     * The JSONObject is held by reference, so edits made through the returned object change the
     * data stored here.
     */
    public JSONObject getInvoiceJson() {
        return invoiceJson;
    }

    public void setInvoiceJson(JSONObject invoiceJson) {
        this.invoiceJson = invoiceJson;
    }
}
