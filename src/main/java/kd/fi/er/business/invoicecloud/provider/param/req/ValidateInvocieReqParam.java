/*
 * Serializable holder of the values used to check whether one invoice may be used: bill id,
 * receiving company id, tax number, bill entity and invoice serial number. Each has a plain getter
 * and setter with no validation.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

import java.io.Serializable;

/**
 * 校验发票是否可用的请求参数
 */
public class ValidateInvocieReqParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 单据id */
    private String billId;
    /** 收票公司id */
    private Long invoiceCompanyId;
    /** 税号 */
    private String taxRegNum;
    /** 单据实体 */
    private String entityName;
    /** 发票流水号 */
    private String serialNo;

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    /**
     * A Long, so an unset company id is null; unboxing it to a long without a null check would
     * throw.
     */
    public Long getInvoiceCompanyId() {
        return invoiceCompanyId;
    }

    public void setInvoiceCompanyId(Long invoiceCompanyId) {
        this.invoiceCompanyId = invoiceCompanyId;
    }

    public String getTaxRegNum() {
        return taxRegNum;
    }

    public void setTaxRegNum(String taxRegNum) {
        this.taxRegNum = taxRegNum;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }
}
