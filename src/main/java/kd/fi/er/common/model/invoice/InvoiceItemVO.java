/*
 * Holds one invoice line as the invoice cloud returns it: goods name and tax code, spec, unit,
 * quantity, unit price, pre-tax amount, tax rate and tax, zero-rate flag, plate number, extra
 * fields, tax period and type, reimbursement date, net price and actual paid amount. It has no
 * logic, and its amounts are BigDecimal values that stay null when absent.
 */
package kd.fi.er.common.model.invoice;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

/**
 * 发票云返回的发票明细行
 */
public class InvoiceItemVO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 货物或应税劳务名称 */
    private String goodsName;
    /** 税收分类编码 */
    private String goodsCode;
    /** 规格型号 */
    private String specModel;
    /** 单位 */
    private String unit;
    /** 数量 */
    private BigDecimal num;
    /** 单价 */
    private BigDecimal unitPrice;
    /** 金额（不含税） */
    private BigDecimal detailAmount;
    /** 税率，如 0.13 */
    private BigDecimal taxRate;
    /** 税额 */
    private BigDecimal taxAmount;
    /** 零税率标识，1/2 为零税率 */
    private String zeroTaxRateFlag;
    /** 车牌号 */
    private String vehPlate;
    /** 第三方扩展字段 */
    private Map<String, Object> thirdpartFieldMap;
    /** 税款所属时期 */
    private String taxPeriod;
    /** 税种 */
    private String taxType;
    /** 报销日期 */
    private Date reimDate;
    /** 净价（形式发票） */
    private BigDecimal netPrice;
    /** 实缴金额（完税证明） */
    private BigDecimal actualPaidAmount;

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

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    /**
     * Quantity and unit price are independent fields; nothing here checks that num times unitPrice
     * equals detailAmount, so 3 times 33.33 gives 99.99 even when detailAmount says 100.00.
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

    public BigDecimal getDetailAmount() {
        return detailAmount;
    }

    public void setDetailAmount(BigDecimal detailAmount) {
        this.detailAmount = detailAmount;
    }

    /**
     * The rate is a fraction, not a percent: 13 percent is 0.13, and 100.00 times 0.13 gives
     * 13.0000 because BigDecimal multiply adds the operands' scales.
     */
    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    /**
     * A string code in which "1" and "2" mean zero rate; "1".equals(...) comparisons tolerate a
     * null value.
     */
    public String getZeroTaxRateFlag() {
        return zeroTaxRateFlag;
    }

    public void setZeroTaxRateFlag(String zeroTaxRateFlag) {
        this.zeroTaxRateFlag = zeroTaxRateFlag;
    }

    public String getVehPlate() {
        return vehPlate;
    }

    public void setVehPlate(String vehPlate) {
        this.vehPlate = vehPlate;
    }

    /**
     * The property name is thirdpartFieldMap with a lower-case p, unlike thirdPartFieldMap in
     * InvoiceVO, so name-based mapping treats them as different keys.
     */
    public Map<String, Object> getThirdpartFieldMap() {
        return thirdpartFieldMap;
    }

    public void setThirdpartFieldMap(Map<String, Object> thirdpartFieldMap) {
        this.thirdpartFieldMap = thirdpartFieldMap;
    }

    public String getTaxPeriod() {
        return taxPeriod;
    }

    public void setTaxPeriod(String taxPeriod) {
        this.taxPeriod = taxPeriod;
    }

    public String getTaxType() {
        return taxType;
    }

    public void setTaxType(String taxType) {
        this.taxType = taxType;
    }

    /**
     * Date is mutable and the getter returns the stored object, so changing the result in place
     * also changes this item.
     */
    public Date getReimDate() {
        return reimDate;
    }

    public void setReimDate(Date reimDate) {
        this.reimDate = reimDate;
    }

    public BigDecimal getNetPrice() {
        return netPrice;
    }

    public void setNetPrice(BigDecimal netPrice) {
        this.netPrice = netPrice;
    }

    /**
     * actualPaidAmount and netPrice are stored apart from detailAmount; this class derives none of
     * them from another.
     */
    public BigDecimal getActualPaidAmount() {
        return actualPaidAmount;
    }

    public void setActualPaidAmount(BigDecimal actualPaidAmount) {
        this.actualPaidAmount = actualPaidAmount;
    }
}
