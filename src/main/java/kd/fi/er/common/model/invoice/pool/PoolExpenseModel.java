/*
 * One invoice line of a billing-pool record: goods, unit, quantity, prices, tax rate text and tax,
 * tax-free amount, whether it and its invoice may be deducted, and the date the line may be reimbursed from.
 */
package kd.fi.er.common.model.invoice.pool;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * 账单池生成模型-费用明细
 */
public class PoolExpenseModel implements Serializable {
    /**
     * Fixed at 1L like the other pool models, so adding a field keeps older serialized lines
     * readable, with the new field at its default.
     */
    private static final long serialVersionUID = 1L;

    /** 货物或应税劳务服务名称 */
    private String goodsName;

    /** 货物编号 */
    private String goodsCode;

    /** 规格型号 */
    private String specModel;

    /** 单位 */
    private Long unitId;

    /** 数量 */
    private BigDecimal num;

    /** 单价 */
    private BigDecimal unitPrice;

    /** 金额 */
    private BigDecimal entryAmount;

    /** 明细行税率 */
    private String invoiceItemTaxRate;

    /** 明细行税额 */
    private BigDecimal invoiceItemTaxAmount;

    /** 不含税金额 */
    private BigDecimal excludeAmount;

    /** 所属增值税发票是否可抵扣 */
    private boolean invoiceCloudOffset;

    /** 明细是否可抵扣 */
    private boolean invoiceItemOffset;

    /** 报销起始时间 */
    private Date reimDate;

    /** 明细行基础税率ID */
    private Long invoiceItemBaseTaxRateId;

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getGoodsCode() {
        return goodsCode;
    }

    public void setGoodsCode(String goodsCode) {
        this.goodsCode = goodsCode;
    }

    public String getSpecModel() {
        return specModel;
    }

    public void setSpecModel(String specModel) {
        this.specModel = specModel;
    }

    public Long getUnitId() {
        return unitId;
    }

    public void setUnitId(Long unitId) {
        this.unitId = unitId;
    }

    /**
     * Quantity, unit price and amount are stored independently. Nothing here checks that num times
     * unitPrice equals entryAmount, so 3 × 10.00 set beside 25.00 is kept as is.
     */
    public BigDecimal getNum() {
        return num;
    }

    public void setNum(BigDecimal num) {
        this.num = num;
    }

    public BigDecimal getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(BigDecimal unitPrice) {
        this.unitPrice = unitPrice;
    }

    public BigDecimal getEntryAmount() {
        return entryAmount;
    }

    public void setEntryAmount(BigDecimal entryAmount) {
        this.entryAmount = entryAmount;
    }

    /**
     * The rate is held as text and is set apart from the id behind getInvoiceItemBaseTaxRateId;
     * each must be set on its own.
     */
    public String getInvoiceItemTaxRate() {
        return invoiceItemTaxRate;
    }

    public void setInvoiceItemTaxRate(String invoiceItemTaxRate) {
        this.invoiceItemTaxRate = invoiceItemTaxRate;
    }

    public BigDecimal getInvoiceItemTaxAmount() {
        return invoiceItemTaxAmount;
    }

    public void setInvoiceItemTaxAmount(BigDecimal invoiceItemTaxAmount) {
        this.invoiceItemTaxAmount = invoiceItemTaxAmount;
    }

    public BigDecimal getExcludeAmount() {
        return excludeAmount;
    }

    public void setExcludeAmount(BigDecimal excludeAmount) {
        this.excludeAmount = excludeAmount;
    }

    /**
     * This is a primitive boolean, so a line that was never set reads false, and a caller cannot
     * tell an unset flag from one set to false.
     */
    public boolean isInvoiceCloudOffset() {
        return invoiceCloudOffset;
    }

    public void setInvoiceCloudOffset(boolean invoiceCloudOffset) {
        this.invoiceCloudOffset = invoiceCloudOffset;
    }

    /**
     * This line-level flag is independent of invoiceCloudOffset, which covers the whole invoice;
     * the class allows any mix, such as a deductible line on a non-deductible invoice.
     */
    public boolean isInvoiceItemOffset() {
        return invoiceItemOffset;
    }

    public void setInvoiceItemOffset(boolean invoiceItemOffset) {
        this.invoiceItemOffset = invoiceItemOffset;
    }

    /**
     * Returns the same Date object that was set, not a copy, so changing it through either
     * reference changes this line's date.
     */
    public Date getReimDate() {
        return reimDate;
    }

    public void setReimDate(Date reimDate) {
        this.reimDate = reimDate;
    }

    /**
     * This is a Long wrapper, so an unset id reads null rather than 0.
     */
    public Long getInvoiceItemBaseTaxRateId() {
        return invoiceItemBaseTaxRateId;
    }

    public void setInvoiceItemBaseTaxRateId(Long invoiceItemBaseTaxRateId) {
        this.invoiceItemBaseTaxRateId = invoiceItemBaseTaxRateId;
    }
}
