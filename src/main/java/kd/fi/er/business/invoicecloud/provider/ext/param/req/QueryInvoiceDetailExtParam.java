/*
 * Carries a query for invoice details by serial number, together with the callback keys and the
 * buyer's tax number, name and cost company. It is a serializable bean with plain accessors and no
 * checks, so every field starts null.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.req;

import java.io.Serializable;

/**
 * 按发票流水号查询发票明细的请求参数（AWS）
 */
public class QueryInvoiceDetailExtParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 发起请求的插件类名（关闭回调用） */
    private String currentPluginClassName;
    /** 回调标识 */
    private String fireKey;
    /** 发票流水号，逗号分隔 */
    private String serialNo;
    /** 发票云缓存单据号 */
    private String billId;
    /** 税号 */
    private String taxNo;
    /** 企业抬头 */
    private String companyName;
    /** 费用承担公司id */
    private String costCompany;

    public String getCurrentPluginClassName() {
        return currentPluginClassName;
    }

    public void setCurrentPluginClassName(String currentPluginClassName) {
        this.currentPluginClassName = currentPluginClassName;
    }

    public String getFireKey() {
        return fireKey;
    }

    public void setFireKey(String fireKey) {
        this.fireKey = fireKey;
    }

    public String getSerialNo() {
        return serialNo;
    }

    /**
     * Stores the string as given. Nothing here splits it or checks the separators, so a caller
     * with several numbers must join them itself.
     */
    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getTaxNo() {
        return taxNo;
    }

    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getCostCompany() {
        return costCompany;
    }

    /**
     * The company id is kept as a String, unlike the Long organisation ids in the other request
     * classes, so callers convert it themselves.
     */
    public void setCostCompany(String costCompany) {
        this.costCompany = costCompany;
    }
}
