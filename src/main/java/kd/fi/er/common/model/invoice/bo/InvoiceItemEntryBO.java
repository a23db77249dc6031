/*
 * Holds one invoice detail line for reimbursement processing: the line's own goods, quantity,
 * price, tax and amount values, copies of its invoice header's type, number, date, total, tax
 * rate, tax and currency in the _item fields, and links to the header and to the expense entry it
 * is assigned to. Each link exists twice, as an object reference that fastjson skips when writing
 * JSON and as an id (invoiceEntryId, expenseEntryId) that it does write. All state is plain
 * mutable fields with no checks, so values can be set and read in any order and nothing is derived
 * from anything else.
 */
package kd.fi.er.common.model.invoice.bo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 发票明细行业务对象：由发票VO的一条明细映射而来，并带上其表头的类型、号码、日期与金额。
 */
public class InvoiceItemEntryBO implements Serializable {

    /**
     * Fixed so that a Java-serialized copy stays readable while fields are only added.
     */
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
    /** 归入的费用明细，尚未归入时为空 */
    private ExpenseEntryBO expenseEntryBO;

    /**
     * A primitive, so an unset id reads as 0 rather than null, unlike invoiceEntryId and
     * expenseEntryId.
     */
    public long getEntryId() {
        return entryId;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    /** 指回所属表头，序列化时不输出，以免表头与明细互相嵌套 */
    @JSONField(serialize = false)
    public InvoiceEntryBO getInvoiceEntryBO() {
        return invoiceEntryBO;
    }

    /**
     * Nothing keeps this reference and invoiceEntryId in step; whoever links a line to its header
     * must set both. The skip on the getter affects only fastjson, since the field itself is not
     * transient.
     */
    public void setInvoiceEntryBO(InvoiceEntryBO invoiceEntryBO) {
        this.invoiceEntryBO = invoiceEntryBO;
    }

    /** 指回所属费用明细，序列化时不输出，以免费用明细与发票明细互相嵌套 */
    @JSONField(serialize = false)
    public ExpenseEntryBO getExpenseEntryBO() {
        return expenseEntryBO;
    }

    /**
     * Like the header link, this is independent of expenseEntryId, so assigning or clearing the
     * expense entry means updating both.
     */
    public void setExpenseEntryBO(ExpenseEntryBO expenseEntryBO) {
        this.expenseEntryBO = expenseEntryBO;
    }

    /**
     * The _item values are stored as given and are not read from invoiceEntryBO, so they keep
     * their values if the header object later changes.
     */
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

    /**
     * Held as text, unlike the BigDecimal taxRate and invoiceItemTaxRate; it is stored without
     * parsing.
     */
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

    /**
     * Separate from invoiceItemTaxRate; setting one leaves the other unchanged.
     */
    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    /**
     * Null until set. BigDecimal is immutable, so sharing the returned value cannot alter this
     * object.
     */
    public BigDecimal getNum() {
        return num;
    }

    public void setNum(BigDecimal num) {
        this.num = num;
    }

    public void setInvoiceItemTaxRate(BigDecimal invoiceItemTaxRate) {
        this.invoiceItemTaxRate = invoiceItemTaxRate;
    }

    /**
     * Separate from excludeAmount; each keeps whatever its own setter stored.
     */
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

    /**
     * The JSON key follows the getter name exactly, so renaming this pair changes the serialized
     * field name.
     */
    public void setInvoiceItemTaxAmout(BigDecimal invoiceItemTaxAmout) {
        this.invoiceItemTaxAmout = invoiceItemTaxAmout;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    /**
     * Independent of goodsName; setting one does not fill the other.
     */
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

    /**
     * Primitive, so it reads 0 when unset, and it is not derived from the goodsCode text.
     */
    public long getGoodsCodeId() {
        return goodsCodeId;
    }

    public void setGoodsCodeId(long goodsCodeId) {
        this.goodsCodeId = goodsCodeId;
    }

    public String getInvoiceItemSerialNo() {
        return invoiceItemSerialNo;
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

    /**
     * Returns the stored map itself, null until set, so edits by the caller change this object.
     */
    public Map<String, Object> getThirdPartFieldMap() {
        return thirdPartFieldMap;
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

    /**
     * Defaults to false until set. It is independent of invoiceCloudOffset, so a line and its
     * invoice can carry different values.
     */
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

    /** 所属发票表头分录 id */
    private Long invoiceEntryId;
    /** 归入的费用明细分录 id */
    private Long expenseEntryId;
    /** 销方税号 */
    private String salerTaxNo;
    /** 自定义字段：字段名 -> 值，写入发票明细分录的同名字段 */
    private Map<String, Object> customFields = new HashMap<>();

    /**
     * Null until set, while the primitive entryId defaults to 0.
     */
    public Long getInvoiceEntryId() {
        return invoiceEntryId;
    }

    public void setInvoiceEntryId(Long invoiceEntryId) {
        this.invoiceEntryId = invoiceEntryId;
    }

    public Long getExpenseEntryId() {
        return expenseEntryId;
    }

    public void setExpenseEntryId(Long expenseEntryId) {
        this.expenseEntryId = expenseEntryId;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    /**
     * Returns the live map, not a copy: callers may put fields straight into it. It starts as an
     * empty map, but becomes null after setCustomFields(null).
     */
    public Map<String, Object> getCustomFields() {
        return customFields;
    }

    /**
     * Keeps the caller's map reference, so later changes to that map show up here.
     */
    public void setCustomFields(Map<String, Object> customFields) {
        this.customFields = customFields;
    }

    /**
     * Getter names also fix the JSON keys fastjson writes, here including the _item suffix.
     */
    public Long getInvoiceType_item() {
        return invoiceType_item;
    }

    public String getInvoiceNo_item() {
        return invoiceNo_item;
    }

    public Date getInvoiceDate_item() {
        return invoiceDate_item;
    }

    public BigDecimal getTotalAmount_item() {
        return totalAmount_item;
    }

    public String getInvoiceTaxRate_item() {
        return invoiceTaxRate_item;
    }

    public BigDecimal getInvoiceTaxAmount_item() {
        return invoiceTaxAmount_item;
    }

    public Long getInvoiceCurrency_item() {
        return invoiceCurrency_item;
    }

    public BigDecimal getUnitPrice() {
        return unitPrice;
    }

    public BigDecimal getInvoiceItemTaxRate() {
        return invoiceItemTaxRate;
    }

    public String getSpecModel() {
        return specModel;
    }

    public String getTaxPeriod() {
        return taxPeriod;
    }

    public String getTaxType() {
        return taxType;
    }

    /**
     * Returns the stored Date itself; since Date is mutable, changing it alters this object's
     * value.
     */
    public Date getReimDate() {
        return reimDate;
    }
}
