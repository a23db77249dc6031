/*
 * Serializable holder of the values for the H5 page that shows all of a bill's invoices: the
 * cached bill id, bill number, tax number, invoice serial numbers and receiving organisation id.
 * Setters store values without checks or copies.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

import java.io.Serializable;

/**
 * H5 查看单据全部发票页面的请求参数
 */
public class H5ShowAllInvoiceIframParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 发票云缓存单据号 */
    private String billId;
    /** 单据编号 */
    private String billNumber;
    /** 税号 */
    private String taxRegNum;
    /** 发票流水号 */
    private java.util.List<String> serialNos;
    /** 收票组织id */
    private Long orgId;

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

    public String getTaxRegNum() {
        return taxRegNum;
    }

    public void setTaxRegNum(String taxRegNum) {
        this.taxRegNum = taxRegNum;
    }

    /**
     * Returns the stored list itself; the holder keeps no copy, so later changes to that list show
     * here.
     */
    public java.util.List<String> getSerialNos() {
        return serialNos;
    }

    public void setSerialNos(java.util.List<String> serialNos) {
        this.serialNos = serialNos;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}
