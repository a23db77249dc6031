/*
 * Serializable pair of a company's taxpayer number and invoice title, filled through either the
 * two-argument constructor or the setters.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.model;

import java.io.Serializable;

/**
 * 单据公司的企业抬头与纳税人识别号
 */
public class CompanyInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 纳税人识别号 */
    private String taxNo;
    /** 企业抬头 */
    private String name;

    public CompanyInfo() {
    }

    /**
     * Argument order is tax number first, then name; swapping them still compiles but stores each
     * value in the wrong field.
     */
    public CompanyInfo(String taxNo, String name) {
        this.taxNo = taxNo;
        this.name = name;
    }

    public String getTaxNo() {
        return taxNo;
    }

    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
