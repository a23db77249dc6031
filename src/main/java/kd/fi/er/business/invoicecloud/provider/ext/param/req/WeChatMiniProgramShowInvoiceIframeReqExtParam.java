/*
 * Carries what opening the mini-program invoice view needs: the serial numbers, the tax number,
 * the organisation, and the bill's id and number. It is a serializable bean with plain accessors.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.req;

import java.io.Serializable;

/**
 * 微信小程序查看发票页面的请求参数（扩展版）
 */
public class WeChatMiniProgramShowInvoiceIframeReqExtParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 发票流水号 */
    private java.util.List<String> serialNos;
    /** 税号 */
    private String taxRegNum;
    /** 收票组织id */
    private Long orgId;
    /** 发票云缓存单据号 */
    private String billId;
    /** 单据编号 */
    private String billNumber;

    public java.util.List<String> getSerialNos() {
        return serialNos;
    }

    /**
     * Keeps the caller's list reference without copying it.
     */
    public void setSerialNos(java.util.List<String> serialNos) {
        this.serialNos = serialNos;
    }

    public String getTaxRegNum() {
        return taxRegNum;
    }

    /**
     * The tax number is held as given; no format or length is checked here.
     */
    public void setTaxRegNum(String taxRegNum) {
        this.taxRegNum = taxRegNum;
    }

    public Long getOrgId() {
        return orgId;
    }

    /**
     * Boxed, so it is null when unset.
     */
    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }
}
