/*
 * Mutable parameter bean for asking the invoice cloud for a bill's invoices by serial number. It
 * gathers the serial numbers as one string, the buyer's identity, the cost-bearing company id, the
 * bill key the cloud caches invoices under and the bill's form view. Each value is stored as
 * given, with no validation or defaults, so any field left unset stays null.
 */
package kd.fi.er.business.invoicecloud.kingdee;

import kd.bos.form.IFormView;

/**
 * 发票明细查询：按发票流水号向发票云查询单据关联的发票时的参数
 */
public class QueryInvoiceDetailBO {

    /** 发票流水号，多个以逗号分隔 */
    private String serialNo;
    /** 购方税号 */
    private String taxNo;
    /** 购方名称 */
    private String companyName;
    /** 费用承担公司 id */
    private String costCompany;
    /** 发票云缓存单据发票时所用的单据号 */
    private String bxdKey;
    /** 单据界面 */
    private IFormView view;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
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

    public void setCostCompany(String costCompany) {
        this.costCompany = costCompany;
    }

    public String getBxdKey() {
        return bxdKey;
    }

    public void setBxdKey(String bxdKey) {
        this.bxdKey = bxdKey;
    }

    public void setView(IFormView view) {
        this.view = view;
    }
}
