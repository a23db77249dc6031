/*
 * Amounts of the invoice behind a billing-pool record: total, tax rate text and base tax rate,
 * tax and tax-free amounts, withholding, offset and in/out amounts, gathered amounts and fees.
 */
package kd.fi.er.common.model.invoice.pool;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 账单池生成模型-金额信息
 */
public class PoolAmountModel implements Serializable {
    /**
     * Fixed at 1L, so Java serialization still reads streams written before a field was added, and
     * the new field reads back as null. Changing a field's type makes older streams fail to read.
     */
    private static final long serialVersionUID = 1L;

    /** 价税合计 */
    private BigDecimal totalAmount;

    /** 税率 */
    private String allTaxRate;

    /** 基础税率 */
    private Long baseAllTaxRateId;

    /** 税额明细 */
    private String taxDetails;

    /** 税额 */
    private BigDecimal taxAmount_invoice;

    /** 不含税金额 */
    private BigDecimal invoiceNoTaxAmount;

    /** 代征税率 */
    private BigDecimal withholdingTaxrate;

    /** 代征税额 */
    private BigDecimal withholdingTaxAmount;

    /** 历次代征税额 */
    private BigDecimal curWithholdingTaxAmount;

    /** 核销金额 */
    private BigDecimal offsetAmount;

    /** 外部交易流水金额 */
    private BigDecimal inOutAmount;

    /** 归集总金额 */
    private BigDecimal gatherTotalAmount;

    /** 归集税额 */
    private BigDecimal gatherTaxAmount;

    /** 保费 */
    private BigDecimal insurancePremium;

    /** 机场建设费 */
    private BigDecimal airConstFee;

    /** 其他合计税额 */
    private BigDecimal otherTotalTaxAmount;

    /**
     * Returns the stored reference, which is null until the setter runs; no amount here has a
     * default, so any sum over these fields has to handle null itself.
     */
    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    /**
     * Stores the value as given, with no check of sign or scale. BigDecimal keeps scale, so 100.0
     * and 100.00 set here differ under equals and match only under compareTo.
     */
    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    /**
     * The rate is kept as text, not as a number, so any arithmetic on it needs parsing first. It
     * is held apart from the base rate id below, and nothing here keeps the two in step.
     */
    public String getAllTaxRate() {
        return allTaxRate;
    }

    public void setAllTaxRate(String allTaxRate) {
        this.allTaxRate = allTaxRate;
    }

    public Long getBaseAllTaxRateId() {
        return baseAllTaxRateId;
    }

    public void setBaseAllTaxRateId(Long baseAllTaxRateId) {
        this.baseAllTaxRateId = baseAllTaxRateId;
    }

    public String getTaxDetails() {
        return taxDetails;
    }

    public void setTaxDetails(String taxDetails) {
        this.taxDetails = taxDetails;
    }

    /**
     * The underscore in the name carries into the bean property taxAmount_invoice, so reflection
     * or mapping by property name must use that exact spelling.
     */
    public BigDecimal getTaxAmount_invoice() {
        return taxAmount_invoice;
    }

    public void setTaxAmount_invoice(BigDecimal taxAmount_invoice) {
        this.taxAmount_invoice = taxAmount_invoice;
    }

    public BigDecimal getInvoiceNoTaxAmount() {
        return invoiceNoTaxAmount;
    }

    public void setInvoiceNoTaxAmount(BigDecimal invoiceNoTaxAmount) {
        this.invoiceNoTaxAmount = invoiceNoTaxAmount;
    }

    public BigDecimal getWithholdingTaxrate() {
        return withholdingTaxrate;
    }

    public void setWithholdingTaxrate(BigDecimal withholdingTaxrate) {
        this.withholdingTaxrate = withholdingTaxrate;
    }

    /**
     * The withholding rate, this amount and the earlier withholding total are three independent
     * fields; the class derives none of them from the others.
     */
    public BigDecimal getWithholdingTaxAmount() {
        return withholdingTaxAmount;
    }

    public void setWithholdingTaxAmount(BigDecimal withholdingTaxAmount) {
        this.withholdingTaxAmount = withholdingTaxAmount;
    }

    public BigDecimal getCurWithholdingTaxAmount() {
        return curWithholdingTaxAmount;
    }

    public void setCurWithholdingTaxAmount(BigDecimal curWithholdingTaxAmount) {
        this.curWithholdingTaxAmount = curWithholdingTaxAmount;
    }

    public BigDecimal getOffsetAmount() {
        return offsetAmount;
    }

    public void setOffsetAmount(BigDecimal offsetAmount) {
        this.offsetAmount = offsetAmount;
    }

    public BigDecimal getInOutAmount() {
        return inOutAmount;
    }

    public void setInOutAmount(BigDecimal inOutAmount) {
        this.inOutAmount = inOutAmount;
    }

    /**
     * The gathered totals sit apart from totalAmount and taxAmount_invoice, so setting one pair
     * leaves the other untouched.
     */
    public BigDecimal getGatherTotalAmount() {
        return gatherTotalAmount;
    }

    public void setGatherTotalAmount(BigDecimal gatherTotalAmount) {
        this.gatherTotalAmount = gatherTotalAmount;
    }

    public BigDecimal getGatherTaxAmount() {
        return gatherTaxAmount;
    }

    public void setGatherTaxAmount(BigDecimal gatherTaxAmount) {
        this.gatherTaxAmount = gatherTaxAmount;
    }

    /**
     * The premium, the airport construction fee and the other tax total are separate fields with
     * no combined getter, so any caller that needs their sum has to add them itself.
     */
    public BigDecimal getInsurancePremium() {
        return insurancePremium;
    }

    public void setInsurancePremium(BigDecimal insurancePremium) {
        this.insurancePremium = insurancePremium;
    }

    public BigDecimal getAirConstFee() {
        return airConstFee;
    }

    public void setAirConstFee(BigDecimal airConstFee) {
        this.airConstFee = airConstFee;
    }

    public BigDecimal getOtherTotalTaxAmount() {
        return otherTotalTaxAmount;
    }

    public void setOtherTotalTaxAmount(BigDecimal otherTotalTaxAmount) {
        this.otherTotalTaxAmount = otherTotalTaxAmount;
    }
}
