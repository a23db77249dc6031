/*
 * One recognized invoice in the recognition responses. InvoiceRecognizeResponse and
 * UploadRecognizeResponse hold a list of these next to the attachment results.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;

import com.alibaba.fastjson.JSONObject;

/**
 * 发票识别结果数据传输对象
 */
public class InvoiceResultDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 文件名 */
    private String fileName;

    /** 是否识别成功 */
    private boolean status;

    /** 结果码：0000 成功，9999 失败 */
    private String errorCode;

    /** 结果说明 */
    private String msg;

    /** 发票（发票云原样 JSON） */
    private JSONObject invoiceJson;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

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

    public JSONObject getInvoiceJson() {
        return invoiceJson;
    }

    public void setInvoiceJson(JSONObject invoiceJson) {
        this.invoiceJson = invoiceJson;
    }
}
