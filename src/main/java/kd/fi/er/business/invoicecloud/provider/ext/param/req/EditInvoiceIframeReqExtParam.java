/*
 * Serializable request for the invoice edit iframe, naming the invoice by serial number along with
 * the tax registration number to use.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.req;

import java.io.Serializable;

/**
 * 编辑发票页面（iframe）的请求参数
 */
public class EditInvoiceIframeReqExtParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 发票流水号 */
    private String serialNo;
    /** 税号 */
    private String taxRegNum;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getTaxRegNum() {
        return taxRegNum;
    }

    public void setTaxRegNum(String taxRegNum) {
        this.taxRegNum = taxRegNum;
    }
}
