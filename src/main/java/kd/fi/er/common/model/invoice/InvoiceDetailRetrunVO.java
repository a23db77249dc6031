/*
 * Wraps the invoice cloud's answer to an invoice query: an error code with its description, the
 * invoice list and an attachment list. It holds no logic, so checking the code before using the
 * lists is left to the reader.
 */
package kd.fi.er.common.model.invoice;

import java.io.Serializable;

/**
 * 发票云查询发票（及附件）的应答：errcode 为 "0000" 表示成功
 */
public class InvoiceDetailRetrunVO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 错误码 */
    private String errcode;
    /** 说明 */
    private String description;
    /** 发票 */
    private java.util.List<InvoiceVO> data;
    /** 附件 */
    private java.util.List<kd.fi.er.common.model.invoice.xh.AttachData> attachment;

    /**
     * "0000".equals(getErrcode()) is false for a null code instead of throwing.
     */
    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Unset lists stay null rather than empty, so loops over them need a null check first.
     */
    public java.util.List<InvoiceVO> getData() {
        return data;
    }

    public void setData(java.util.List<InvoiceVO> data) {
        this.data = data;
    }

    public java.util.List<kd.fi.er.common.model.invoice.xh.AttachData> getAttachment() {
        return attachment;
    }

    public void setAttachment(java.util.List<kd.fi.er.common.model.invoice.xh.AttachData> attachment) {
        this.attachment = attachment;
    }
}
