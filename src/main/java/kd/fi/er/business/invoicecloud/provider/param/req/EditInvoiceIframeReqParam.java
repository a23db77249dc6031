/*
 * Serializable holder of the three string values used to ask for the invoice edit page: serial
 * number, tax number and a ticket parameter. Getters and setters pass values through unchecked, so
 * fields left unset stay null.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

import java.io.Serializable;

/**
 * 编辑发票页面（iframe）的请求参数
 */
public class EditInvoiceIframeReqParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 发票流水号 */
    private String serialNo;
    /** 税号 */
    private String taxRegNum;
    /** 票据参数 */
    private String ticketParam;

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

    public String getTicketParam() {
        return ticketParam;
    }

    public void setTicketParam(String ticketParam) {
        this.ticketParam = ticketParam;
    }
}
