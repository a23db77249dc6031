/*
 * Holds the result of recognising and checking a file: a pass flag, a message, and the recognised
 * invoices as a fastjson array. It is a serializable bean with plain accessors.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.resp;

import java.io.Serializable;

/**
 * 发票文件识别并查验的应答：识别出的发票（JSON）
 */
public class RecognitionCheckInvoiceJsonRespParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 是否通过 */
    private boolean pass;
    /** 说明 */
    private String msg;
    /** 识别出的发票 */
    private com.alibaba.fastjson.JSONArray invoiceJsonArray;

    public boolean isPass() {
        return pass;
    }

    public void setPass(boolean pass) {
        this.pass = pass;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * Returns the array itself, not a copy. It is null when unset, so callers check before
     * iterating.
     */
    public com.alibaba.fastjson.JSONArray getInvoiceJsonArray() {
        return invoiceJsonArray;
    }

    public void setInvoiceJsonArray(com.alibaba.fastjson.JSONArray invoiceJsonArray) {
        this.invoiceJsonArray = invoiceJsonArray;
    }
}
