/*
 * One invoice of a bill as sent to the invoice cloud. UpdateInvoiceStatusParam carries the list of
 * all invoices of the bill whose status is switched.
 */
package kd.fi.er.business.invoicecloud.model;

import java.io.Serializable;

/**
 * 发票信息
 *
 */
public class InvoiceData implements Serializable {

    /**
     * Fixed serialization version: Java no longer derives it from the class shape, so it has to be
     * raised by hand when the fields change incompatibly.
     */
    private static final long serialVersionUID = 1L;

    /** 发票流水号 */
    private String serialNo;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    /** 是否抵扣 */
    private Boolean isOffset;

    /**
     * isOffset is a Boolean object, so null means not set, while allowRepeat below is a primitive
     * that reads false until set.
     */
    public Boolean getIsOffset() {
        return isOffset;
    }

    public void setIsOffset(Boolean isOffset) {
        this.isOffset = isOffset;
    }

    /** 转出金额 */
    private java.math.BigDecimal outAount;

    /**
     * Java serialization records field names, so renaming outAount or inOutReson changes the
     * serialized form, and older serialized data would no longer fill the renamed field.
     */
    public java.math.BigDecimal getOutAount() {
        return outAount;
    }

    public void setOutAount(java.math.BigDecimal outAount) {
        this.outAount = outAount;
    }

    /** 抵扣税额 */
    private java.math.BigDecimal offsetAmount;

    /**
     * Amounts are BigDecimal and stay null until set; nothing here checks their sign or scale.
     */
    public java.math.BigDecimal getOffsetAmount() {
        return offsetAmount;
    }

    public void setOffsetAmount(java.math.BigDecimal offsetAmount) {
        this.offsetAmount = offsetAmount;
    }

    /** 转出原因 */
    private String inOutReson;

    public String getInOutReson() {
        return inOutReson;
    }

    public void setInOutReson(String inOutReson) {
        this.inOutReson = inOutReson;
    }

    /** 收票组织id */
    private Long invoiceOrgId;

    public Long getInvoiceOrgId() {
        return invoiceOrgId;
    }

    public void setInvoiceOrgId(Long invoiceOrgId) {
        this.invoiceOrgId = invoiceOrgId;
    }

    /** 不抵扣原因 */
    private String noDeductionReason;

    public String getNoDeductionReason() {
        return noDeductionReason;
    }

    public void setNoDeductionReason(String noDeductionReason) {
        this.noDeductionReason = noDeductionReason;
    }

    /** 发票来源 */
    private String invoiceFrom;

    /**
     * invoiceFrom and invoiceType are free text; no set of allowed values is enforced here.
     */
    public String getInvoiceFrom() {
        return invoiceFrom;
    }

    public void setInvoiceFrom(String invoiceFrom) {
        this.invoiceFrom = invoiceFrom;
    }

    /** 发票类型 */
    private String invoiceType;

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    /** 是否允许同票多报 */
    private boolean allowRepeat;

    public boolean isAllowRepeat() {
        return allowRepeat;
    }

    public void setAllowRepeat(boolean allowRepeat) {
        this.allowRepeat = allowRepeat;
    }

    /** 允许重复使用的单据范围 */
    private java.util.List<RepeatScope> repeatBillsScope;

    /**
     * The list is kept by reference, not copied: changes made by the caller after
     * setRepeatBillsScope, or through the returned list, are seen by this object, and it is null
     * until set.
     */
    public java.util.List<RepeatScope> getRepeatBillsScope() {
        return repeatBillsScope;
    }

    public void setRepeatBillsScope(java.util.List<RepeatScope> repeatBillsScope) {
        this.repeatBillsScope = repeatBillsScope;
    }
}
