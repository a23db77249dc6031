/*
 * Mutable bean for one invoice in a status switch request. It holds the same kinds of values as
 * InvoiceData under other names, with the deduction flag as a text code instead of a Boolean. Each
 * value is set and read on its own; nothing is validated, defaulted or derived here, so unset
 * wrapper fields stay null.
 */
package kd.fi.er.business.invoicecloud.model;

import java.io.Serializable;

/**
 * 星瀚发票云切换状态时的一张发票
 */
public class XHInvoiceData implements Serializable {

    /**
     * Fixed serialization version; Java serialization matches fields by name, so renaming one of
     * the fields below changes the serialized form.
     */
    private static final long serialVersionUID = 1L;

    /** 发票流水号 */
    private String serialNo;
    /** 是否抵扣：1 是，0 否 */
    private String deductionFlag;
    /** 转出金额 */
    private java.math.BigDecimal outputAmount;
    /** 抵扣税额 */
    private java.math.BigDecimal deductionTaxAmount;
    /** 转出原因 */
    private String remark;
    /** 收票组织id */
    private Long invoiceOrgId;
    /** 不抵扣原因 */
    private String notDeductibleType;
    /** 发票来源：1 商旅 */
    private String invoiceResource;
    /** 是否允许同票多报 */
    private boolean allowRepeat;
    /** 允许重复使用的单据范围 */
    private java.util.List<RepeatScope> repeatBillsScope;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getDeductionFlag() {
        return deductionFlag;
    }

    /**
     * Accepts any string: the values 1 and 0 named in the field note are not enforced, and null
     * means not set.
     */
    public void setDeductionFlag(String deductionFlag) {
        this.deductionFlag = deductionFlag;
    }

    public java.math.BigDecimal getOutputAmount() {
        return outputAmount;
    }

    public void setOutputAmount(java.math.BigDecimal outputAmount) {
        this.outputAmount = outputAmount;
    }

    public java.math.BigDecimal getDeductionTaxAmount() {
        return deductionTaxAmount;
    }

    public void setDeductionTaxAmount(java.math.BigDecimal deductionTaxAmount) {
        this.deductionTaxAmount = deductionTaxAmount;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Long getInvoiceOrgId() {
        return invoiceOrgId;
    }

    public void setInvoiceOrgId(Long invoiceOrgId) {
        this.invoiceOrgId = invoiceOrgId;
    }

    public String getNotDeductibleType() {
        return notDeductibleType;
    }

    public void setNotDeductibleType(String notDeductibleType) {
        this.notDeductibleType = notDeductibleType;
    }

    public String getInvoiceResource() {
        return invoiceResource;
    }

    public void setInvoiceResource(String invoiceResource) {
        this.invoiceResource = invoiceResource;
    }

    /**
     * Primitive, so it reads false until set, unlike the nullable wrapper fields.
     */
    public boolean isAllowRepeat() {
        return allowRepeat;
    }

    public void setAllowRepeat(boolean allowRepeat) {
        this.allowRepeat = allowRepeat;
    }

    public java.util.List<RepeatScope> getRepeatBillsScope() {
        return repeatBillsScope;
    }

    /**
     * Stores the caller's list itself, without copying; later changes to it show through
     * getRepeatBillsScope, and it is null until set.
     */
    public void setRepeatBillsScope(java.util.List<RepeatScope> repeatBillsScope) {
        this.repeatBillsScope = repeatBillsScope;
    }
}
