/*
 * Serializable request for editing one invoice, pairing its serial number with a map of changed
 * fields.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

import java.io.Serializable;

/**
 * 编辑一张发票的请求参数：发票流水号与改后的发票字段
 */
public class EditInvoiceReqParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 发票流水号 */
    private String serialNo;
    /** 改后的发票字段 */
    private java.util.Map<String, Object> invoiceData;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    /**
     * Returns the held map itself, so entries a caller adds or removes change this request.
     */
    public java.util.Map<String, Object> getInvoiceData() {
        return invoiceData;
    }

    public void setInvoiceData(java.util.Map<String, Object> invoiceData) {
        this.invoiceData = invoiceData;
    }
}
