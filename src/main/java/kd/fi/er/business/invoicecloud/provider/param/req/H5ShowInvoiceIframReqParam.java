/*
 * Serializable holder for the H5 invoice view page: tax number, invoice serial numbers and
 * receiving organisation id, each passed through a plain getter and setter.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

import java.io.Serializable;

/**
 * H5 查看发票页面的请求参数
 */
public class H5ShowInvoiceIframReqParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 税号 */
    private String taxRegNum;
    /** 发票流水号 */
    private java.util.List<String> serialNos;
    /** 收票组织id */
    private Long orgId;

    public String getTaxRegNum() {
        return taxRegNum;
    }

    public void setTaxRegNum(String taxRegNum) {
        this.taxRegNum = taxRegNum;
    }

    public java.util.List<String> getSerialNos() {
        return serialNos;
    }

    /**
     * Keeps the given list reference; a null list stays null.
     */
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
