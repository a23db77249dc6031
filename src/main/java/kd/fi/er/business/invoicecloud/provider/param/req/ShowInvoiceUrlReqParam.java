/*
 * Serializable holder of the values for the invoice view page: cached bill id, bill number,
 * receiving organisation id, invoice serial numbers, tax number, a related bill id and an
 * operation mode. Each field is set and read through an unchecked accessor, so any left unset is
 * null.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

import java.io.Serializable;

/**
 * 查看发票页面的请求参数
 */
public class ShowInvoiceUrlReqParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 发票云缓存单据号 */
    private String billId;
    /** 单据编号 */
    private String billNumber;
    /** 收票组织id */
    private Long orgId;
    /** 发票流水号 */
    private java.util.List<String> serialNos;
    /** 税号 */
    private String taxRegNum;
    /** 关联单据id */
    private String relevanceExpenseId;
    /** 操作方式：0 查看 */
    private String optMode;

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

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * Returns the held list, not a copy.
     */
    public java.util.List<String> getSerialNos() {
        return serialNos;
    }

    public void setSerialNos(java.util.List<String> serialNos) {
        this.serialNos = serialNos;
    }

    public String getTaxRegNum() {
        return taxRegNum;
    }

    public void setTaxRegNum(String taxRegNum) {
        this.taxRegNum = taxRegNum;
    }

    public String getRelevanceExpenseId() {
        return relevanceExpenseId;
    }

    public void setRelevanceExpenseId(String relevanceExpenseId) {
        this.relevanceExpenseId = relevanceExpenseId;
    }

    public String getOptMode() {
        return optMode;
    }

    /**
     * Stores the mode string as given; nothing here limits it to the value named in the field
     * comment.
     */
    public void setOptMode(String optMode) {
        this.optMode = optMode;
    }
}
