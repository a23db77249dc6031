/*
 * Holds the outcome of validating an invoice: a pass flag, a message and the invoice as an
 * InvoiceVO. It is a serializable bean in which pass defaults to false.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.resp;

import java.io.Serializable;

/**
 * 发票校验（或识别查验）的应答
 */
public class ValidateInvoiceRespParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 是否通过 */
    private boolean pass;
    /** 说明 */
    private String msg;
    /** 发票 */
    private kd.fi.er.common.model.invoice.InvoiceVO invoiceVO;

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
     * May be null, for instance when it was never set, so callers test pass and this value
     * separately.
     */
    public kd.fi.er.common.model.invoice.InvoiceVO getInvoiceVO() {
        return invoiceVO;
    }

    public void setInvoiceVO(kd.fi.er.common.model.invoice.InvoiceVO invoiceVO) {
        this.invoiceVO = invoiceVO;
    }
}
