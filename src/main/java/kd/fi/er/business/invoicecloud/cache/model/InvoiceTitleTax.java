/*
 * Pairs a company title with its tax number; both fields are final.
 * InvoiceCloudCfgBO.getTitleTaxList builds these from trimmed parts, and its toString prints them
 * as name/tax.
 */
package kd.fi.er.business.invoicecloud.cache.model;

import java.io.Serializable;

/**
 * 发票云配置中的一个企业抬头及其纳税人识别号
 */
public class InvoiceTitleTax implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 企业名称（抬头） */
    private final String firmName;
    /** 纳税人识别号 */
    private final String taxRegNum;

    public InvoiceTitleTax(String firmName, String taxRegNum) {
        this.firmName = firmName;
        this.taxRegNum = taxRegNum;
    }

    public String getFirmName() {
        return firmName;
    }

    public String getTaxRegNum() {
        return taxRegNum;
    }

    @Override
    public String toString() {
        return firmName + "/" + taxRegNum;
    }
}
