package kd.fi.er.common.model.invoice.bo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

/**
 * 发票明细行业务对象：由发票VO的一条明细映射而来，并带上其表头的类型、号码、日期与金额。
 */
public class InvoiceItemEntryBO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 明细分录id */
    private long entryId;
    /** 所属发票表头 */
    private InvoiceEntryBO invoiceEntryBO;
    /** 发票类型id */
    private Long invoiceType_item;
    /** 发票号码 */
    private String invoiceNo_item;
    /** 开票日期 */
    private Date invoiceDate_item;
    /** 发票价税合计 */
    private BigDecimal totalAmount_item;
    /** 发票税率（仅单一税率时） */
    private String invoiceTaxRate_item;
    /** 发票税额 */
    private BigDecimal invoiceTaxAmount_item;
    /** 发票币别 */
    private Long invoiceCurrency_item;
    /** 单价 */
    private BigDecimal unitPrice;
    /** 税率 */
    private BigDecimal taxRate;
    /** 数量 */
    private BigDecimal num;
    /** 明细税率 */
    private BigDecimal invoiceItemTaxRate;
    /** 不含税金额 */
    private BigDecimal excludedTaxAmount;
    /** 不含税金额（明细） */
    private BigDecimal excludeAmount;
    /** 税额 */
    private BigDecimal taxAmount;
    /** 明细税额 */
    private BigDecimal invoiceItemTaxAmout;
    /** 明细价税合计 */
    private BigDecimal totalAmount;
    /** 货物或应税劳务名称 */
    private String gootsName;
    /** 货物或应税劳务名称（明细） */
    private String goodsName;
    /** 单位 */
    private String unit;
    /** 规格型号 */
    private String specModel;
    /** 税收分类编码 */
    private String goodsCode;
    /** 税收分类编码id */
    private long goodsCodeId;
    /** 发票流水号 */
    private String invoiceItemSerialNo;
    /** 车牌号 */
    private String vehPlate;
    /** 零税率标识 */
    private String zeroTaxRateFlag;
    /** 第三方扩展字段 */
    private Map<String, Object> thirdPartFieldMap;
    /** 明细是否可抵扣（发票明细抵扣标识） */
    private boolean invoiceItemOffset;
    /** 所属增值税发票是否可抵扣 */
    private boolean invoiceCloudOffset;
    /** 税款所属时期 */
    private String taxPeriod;
    /** 税种 */
    private String taxType;
    /** 报销日期 */
    private Date reimDate;

    public long getEntryId() {
        return entryId;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    public void setInvoiceEntryBO(InvoiceEntryBO invoiceEntryBO) {
        this.invoiceEntryBO = invoiceEntryBO;
    }

    public void setInvoiceType_item(Long invoiceType_item) {
        this.invoiceType_item = invoiceType_item;
    }

    public void setInvoiceNo_item(String invoiceNo_item) {
        this.invoiceNo_item = invoiceNo_item;
    }

    public void setInvoiceDate_item(Date invoiceDate_item) {
        this.invoiceDate_item = invoiceDate_item;
    }

    public void setTotalAmount_item(BigDecimal totalAmount_item) {
        this.totalAmount_item = totalAmount_item;
    }

    public void setInvoiceTaxRate_item(String invoiceTaxRate_item) {
        this.invoiceTaxRate_item = invoiceTaxRate_item;
    }

    public void setInvoiceTaxAmount_item(BigDecimal invoiceTaxAmount_item) {
        this.invoiceTaxAmount_item = invoiceTaxAmount_item;
    }

    public void setInvoiceCurrency_item(Long invoiceCurrency_item) {
        this.invoiceCurrency_item = invoiceCurrency_item;
    }

    public void setUnitPrice(BigDecimal unitPrice) {
        this.unitPrice = unitPrice;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public BigDecimal getNum() {
        return num;
    }

    public void setNum(BigDecimal num) {
        this.num = num;
    }

    public void setInvoiceItemTaxRate(BigDecimal invoiceItemTaxRate) {
        this.invoiceItemTaxRate = invoiceItemTaxRate;
    }

    public void setExcludedTaxAmount(BigDecimal excludedTaxAmount) {
        this.excludedTaxAmount = excludedTaxAmount;
    }

    public BigDecimal getExcludeAmount() {
        return excludeAmount;
    }

    public void setExcludeAmount(BigDecimal excludeAmount) {
        this.excludeAmount = excludeAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public BigDecimal getInvoiceItemTaxAmout() {
        return invoiceItemTaxAmout;
    }

    public void setInvoiceItemTaxAmout(BigDecimal invoiceItemTaxAmout) {
        this.invoiceItemTaxAmout = invoiceItemTaxAmout;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public void setGootsName(String gootsName) {
        this.gootsName = gootsName;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setSpecModel(String specModel) {
        this.specModel = specModel;
    }

    public String getGoodsCode() {
        return goodsCode;
    }

    public void setGoodsCode(String goodsCode) {
        this.goodsCode = goodsCode;
    }

    public long getGoodsCodeId() {
        return goodsCodeId;
    }

    public void setGoodsCodeId(long goodsCodeId) {
        this.goodsCodeId = goodsCodeId;
    }

    public void setInvoiceItemSerialNo(String invoiceItemSerialNo) {
        this.invoiceItemSerialNo = invoiceItemSerialNo;
    }

    public void setVehPlate(String vehPlate) {
        this.vehPlate = vehPlate;
    }

    public void setZeroTaxRateFlag(String zeroTaxRateFlag) {
        this.zeroTaxRateFlag = zeroTaxRateFlag;
    }

    public void setThirdPartFieldMap(Map<String, Object> thirdPartFieldMap) {
        this.thirdPartFieldMap = thirdPartFieldMap;
    }

    public void setTaxPeriod(String taxPeriod) {
        this.taxPeriod = taxPeriod;
    }

    public void setTaxType(String taxType) {
        this.taxType = taxType;
    }

    public void setReimDate(Date reimDate) {
        this.reimDate = reimDate;
    }

    public boolean getInvoiceItemOffset() {
        return invoiceItemOffset;
    }

    public void setInvoiceItemOffset(boolean invoiceItemOffset) {
        this.invoiceItemOffset = invoiceItemOffset;
    }

    public boolean getInvoiceCloudOffset() {
        return invoiceCloudOffset;
    }

    public void setInvoiceCloudOffset(boolean invoiceCloudOffset) {
        this.invoiceCloudOffset = invoiceCloudOffset;
    }
}
