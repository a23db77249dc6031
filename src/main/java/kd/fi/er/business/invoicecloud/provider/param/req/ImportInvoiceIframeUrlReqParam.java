/*
 * Serializable holder of the values for the invoice import page: bill id and number, tax number,
 * receiving company id, two entity names, an invoice serial number and an operation mode.
 * entityName and dataEntityName are separate fields, so the page entity and the entity name the
 * invoice cloud uses may differ and each must be set on its own. No setter checks its input;
 * fields left unset stay null.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

import java.io.Serializable;

/**
 * 导入发票页面的请求参数
 */
public class ImportInvoiceIframeUrlReqParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 单据id */
    private String billId;
    /** 单据编号 */
    private String billNo;
    /** 税号 */
    private String taxRegNum;
    /** 收票公司id */
    private Long invoiceCompanyId;
    /** 页面实体 */
    private String entityName;
    /** 单据实体（发票云所用名称） */
    private String dataEntityName;
    /** 发票流水号 */
    private String serialNo;
    /** 操作方式 */
    private String optMode;

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getTaxRegNum() {
        return taxRegNum;
    }

    public void setTaxRegNum(String taxRegNum) {
        this.taxRegNum = taxRegNum;
    }

    /**
     * A Long, so an unset company id is null rather than zero.
     */
    public Long getInvoiceCompanyId() {
        return invoiceCompanyId;
    }

    public void setInvoiceCompanyId(Long invoiceCompanyId) {
        this.invoiceCompanyId = invoiceCompanyId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getDataEntityName() {
        return dataEntityName;
    }

    public void setDataEntityName(String dataEntityName) {
        this.dataEntityName = dataEntityName;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    /**
     * Returns the operation mode string as it was set; no default is applied here.
     */
    public String getOptMode() {
        return optMode;
    }

    public void setOptMode(String optMode) {
        this.optMode = optMode;
    }
}
