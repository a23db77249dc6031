/*
 * Head of one billing-pool record to be created: who collected it and for which company and
 * department, the invoice's identity (type, number, code, serial number, dates, currency) and the
 * pool's flags and balances. BillingPoolUtils copies it onto the er_billingpool head and writes the
 * pre-assigned id back into it; AbstractInvoicePoolTransformService fills it from an invoice.
 */
package kd.fi.er.common.model.invoice.pool;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * 账单池生成模型-表头
 */
public class PoolHeadModel implements Serializable {
    /**
     * Fixed at 1L, so heads serialized before a field was added still read back, with the new
     * field null, false or zero.
     */
    private static final long serialVersionUID = 1L;

    /** 账单ID（生成时预分配） */
    private Long id;

    /** 是否费用同步 */
    private boolean expenseSync;

    /** 单据名称 */
    private String billNo;

    /** 申请人 */
    private Long applierId;

    /** 归集人 */
    private Long gatherId;

    /** 申请人公司 */
    private Long companyId;

    /** 申请人部门 */
    private Long costDeptId;

    /** 费用承担公司 */
    private Long costCompanyId;

    /** 组织 */
    private Long orgId;

    /** 校验机构 */
    private Long validateOrgId;

    /** 发票类型 */
    private Long invoiceTypeId;

    /** 单据池类型 */
    private Long billPoolTypeId;

    /** 单据类型 */
    private Long billTypeId;

    /** 开票国家 */
    private Long countryId;

    /** 开票国家名称 */
    private String countryStr;

    /** 项目所有者 */
    private List<Long> projectower;

    /** 开票日期 */
    private Date invoiceDate;

    /** 到期支付日期 */
    private Date expiryPayDate;

    /** 发票号码 */
    private String invoiceNo;

    /** 发票代码 */
    private String invoiceCode;

    /** 项目类别 */
    private Long projectTypeId;

    /** 对公业务项目 */
    private Long bizItemId;

    /** 费用项目 */
    private Long expenseItemId;

    /** 发票开票币别 */
    private Long invoiceCurrencyId;

    /** 本位币 */
    private Long currencyId;

    /** 是否代开 */
    private boolean proxyMark;

    /** 发票流水号 */
    private String serialNo;

    /** 发票状态 */
    private String invoiceStatus;

    /** 红蓝票 */
    private String isRed;

    /** 是否抵扣发票 */
    private boolean offset_invoice;

    /** 是否抵销费用 */
    private boolean offsetExpense;

    /** 是否多次报销 */
    private boolean mutilReimburse;

    /** 原票余额 */
    private BigDecimal oriBalanceAmount;

    /** 原票已用金额 */
    private BigDecimal oriUsedAmount;

    /** 关联来源单据类型 */
    private String relBillType;

    /** 关联来源单据编号 */
    private String relBill;

    /** 是否有凭证 */
    private boolean hasVoucher;

    /** 凭证号 */
    private String voucherNo;

    /** 发票来源 */
    private String invoiceFrom;

    /** 票据创建时间 */
    private Date billCreateTime;

    /** 支付宝流水号 */
    private String alipayNo;

    /** 关联申请单号 */
    private String relatedApplyNo;

    /** 关联申请单类型 */
    private String relatedApplyType;

    /** 特殊票种标志 */
    private String specialTypeMark;

    /** 是否个人发票 */
    private String personalInvoice;

    /** 报销方式 */
    private String reimburseType;

    /** 报销起始时间 */
    private Date reimDate;

    /** 按月分摊的月份数，大于 1 时费用明细按月拆分 */
    private Integer monthNum;

    /**
     * Null until set; anything that reads the id to link other rows to this head has to run after
     * the id has been assigned.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * This flag and the other boolean flags here are primitives: an unset flag reads false, and
     * false cannot be told apart from not set.
     */
    public boolean isExpenseSync() {
        return expenseSync;
    }

    public void setExpenseSync(boolean expenseSync) {
        this.expenseSync = expenseSync;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    /**
     * Applicant and gatherer are separate ids; setting one does not fill the other, so a record
     * gathered by another person carries two different values.
     */
    public Long getApplierId() {
        return applierId;
    }

    public void setApplierId(Long applierId) {
        this.applierId = applierId;
    }

    public Long getGatherId() {
        return gatherId;
    }

    public void setGatherId(Long gatherId) {
        this.gatherId = gatherId;
    }

    /**
     * The applicant's company and the cost-bearing company are held apart; both stay null until
     * set, and there is no fallback from one to the other.
     */
    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public Long getCostDeptId() {
        return costDeptId;
    }

    public void setCostDeptId(Long costDeptId) {
        this.costDeptId = costDeptId;
    }

    public Long getCostCompanyId() {
        return costCompanyId;
    }

    public void setCostCompanyId(Long costCompanyId) {
        this.costCompanyId = costCompanyId;
    }

    /**
     * The organisation and the validating organisation are independent ids, and neither defaults
     * to the other or to companyId.
     */
    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getValidateOrgId() {
        return validateOrgId;
    }

    public void setValidateOrgId(Long validateOrgId) {
        this.validateOrgId = validateOrgId;
    }

    /**
     * The invoice type, pool type and bill type are three independent ids, and the class does not
     * check that they fit together.
     */
    public Long getInvoiceTypeId() {
        return invoiceTypeId;
    }

    public void setInvoiceTypeId(Long invoiceTypeId) {
        this.invoiceTypeId = invoiceTypeId;
    }

    public Long getBillPoolTypeId() {
        return billPoolTypeId;
    }

    public void setBillPoolTypeId(Long billPoolTypeId) {
        this.billPoolTypeId = billPoolTypeId;
    }

    public Long getBillTypeId() {
        return billTypeId;
    }

    public void setBillTypeId(Long billTypeId) {
        this.billTypeId = billTypeId;
    }

    /**
     * The country id and its name text are stored separately; setting the id does not fill the
     * name, so both must be set to stay in step.
     */
    public Long getCountryId() {
        return countryId;
    }

    public void setCountryId(Long countryId) {
        this.countryId = countryId;
    }

    public String getCountryStr() {
        return countryStr;
    }

    public void setCountryStr(String countryStr) {
        this.countryStr = countryStr;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it change this head. It
     * is null until set.
     */
    public List<Long> getProjectower() {
        return projectower;
    }

    public void setProjectower(List<Long> projectower) {
        this.projectower = projectower;
    }

    /**
     * Returns the same Date object that was set, not a copy, so mutating the returned date changes
     * this head's invoice date.
     */
    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public Date getExpiryPayDate() {
        return expiryPayDate;
    }

    public void setExpiryPayDate(Date expiryPayDate) {
        this.expiryPayDate = expiryPayDate;
    }

    /**
     * The number is kept as text, so leading zeros survive: 00123 stays 00123, whereas a numeric
     * type would store 123.
     */
    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public Long getProjectTypeId() {
        return projectTypeId;
    }

    public void setProjectTypeId(Long projectTypeId) {
        this.projectTypeId = projectTypeId;
    }

    public Long getBizItemId() {
        return bizItemId;
    }

    public void setBizItemId(Long bizItemId) {
        this.bizItemId = bizItemId;
    }

    public Long getExpenseItemId() {
        return expenseItemId;
    }

    public void setExpenseItemId(Long expenseItemId) {
        this.expenseItemId = expenseItemId;
    }

    /**
     * The invoice currency and the base currency are separate ids, and this class holds no
     * exchange rate between them.
     */
    public Long getInvoiceCurrencyId() {
        return invoiceCurrencyId;
    }

    public void setInvoiceCurrencyId(Long invoiceCurrencyId) {
        this.invoiceCurrencyId = invoiceCurrencyId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public boolean isProxyMark() {
        return proxyMark;
    }

    public void setProxyMark(boolean proxyMark) {
        this.proxyMark = proxyMark;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getInvoiceStatus() {
        return invoiceStatus;
    }

    public void setInvoiceStatus(String invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    /**
     * This is held as a String, not a boolean, so its values are whatever the caller sets. The
     * getter name getIsRed gives the bean property isRed.
     */
    public String getIsRed() {
        return isRed;
    }

    public void setIsRed(String isRed) {
        this.isRed = isRed;
    }

    /**
     * The underscore name gives the bean property offset_invoice; the is-prefixed getter is
     * accepted because the type is a primitive boolean.
     */
    public boolean isOffset_invoice() {
        return offset_invoice;
    }

    public void setOffset_invoice(boolean offset_invoice) {
        this.offset_invoice = offset_invoice;
    }

    public boolean isOffsetExpense() {
        return offsetExpense;
    }

    public void setOffsetExpense(boolean offsetExpense) {
        this.offsetExpense = offsetExpense;
    }

    /**
     * The property is spelled mutilReimburse, and reflection or mapping by property name must use
     * that spelling.
     */
    public boolean isMutilReimburse() {
        return mutilReimburse;
    }

    public void setMutilReimburse(boolean mutilReimburse) {
        this.mutilReimburse = mutilReimburse;
    }

    /**
     * The balance and the used amount are stored apart, and nothing here ties them to each other
     * or to a total: setting the used amount to 30 leaves a balance of 100 at 100.
     */
    public BigDecimal getOriBalanceAmount() {
        return oriBalanceAmount;
    }

    public void setOriBalanceAmount(BigDecimal oriBalanceAmount) {
        this.oriBalanceAmount = oriBalanceAmount;
    }

    public BigDecimal getOriUsedAmount() {
        return oriUsedAmount;
    }

    public void setOriUsedAmount(BigDecimal oriUsedAmount) {
        this.oriUsedAmount = oriUsedAmount;
    }

    public String getRelBillType() {
        return relBillType;
    }

    public void setRelBillType(String relBillType) {
        this.relBillType = relBillType;
    }

    public String getRelBill() {
        return relBill;
    }

    public void setRelBill(String relBill) {
        this.relBill = relBill;
    }

    /**
     * hasVoucher and voucherNo are set independently; the flag can be true with a null number, so
     * readers must not infer one from the other.
     */
    public boolean isHasVoucher() {
        return hasVoucher;
    }

    public void setHasVoucher(boolean hasVoucher) {
        this.hasVoucher = hasVoucher;
    }

    public String getVoucherNo() {
        return voucherNo;
    }

    public void setVoucherNo(String voucherNo) {
        this.voucherNo = voucherNo;
    }

    public String getInvoiceFrom() {
        return invoiceFrom;
    }

    public void setInvoiceFrom(String invoiceFrom) {
        this.invoiceFrom = invoiceFrom;
    }

    /**
     * Returns the same Date object that was set, not a copy.
     */
    public Date getBillCreateTime() {
        return billCreateTime;
    }

    public void setBillCreateTime(Date billCreateTime) {
        this.billCreateTime = billCreateTime;
    }

    public String getAlipayNo() {
        return alipayNo;
    }

    public void setAlipayNo(String alipayNo) {
        this.alipayNo = alipayNo;
    }

    /**
     * The related application number and its type are a pair, but each has its own setter, so a
     * caller that sets one must also set the other.
     */
    public String getRelatedApplyNo() {
        return relatedApplyNo;
    }

    public void setRelatedApplyNo(String relatedApplyNo) {
        this.relatedApplyNo = relatedApplyNo;
    }

    public String getRelatedApplyType() {
        return relatedApplyType;
    }

    public void setRelatedApplyType(String relatedApplyType) {
        this.relatedApplyType = relatedApplyType;
    }

    public String getSpecialTypeMark() {
        return specialTypeMark;
    }

    public void setSpecialTypeMark(String specialTypeMark) {
        this.specialTypeMark = specialTypeMark;
    }

    /**
     * This is kept as a String, like isRed and specialTypeMark, so tests on it compare text, and
     * it reads null when unset.
     */
    public String getPersonalInvoice() {
        return personalInvoice;
    }

    public void setPersonalInvoice(String personalInvoice) {
        this.personalInvoice = personalInvoice;
    }

    public String getReimburseType() {
        return reimburseType;
    }

    public void setReimburseType(String reimburseType) {
        this.reimburseType = reimburseType;
    }

    /**
     * The head and each expense line carry their own reimDate; setting this one does not change
     * the lines' dates.
     */
    public Date getReimDate() {
        return reimDate;
    }

    public void setReimDate(Date reimDate) {
        this.reimDate = reimDate;
    }

    /**
     * This is an Integer wrapper, so it can be null as well as 0 or 1. Any comparison with 1 must
     * handle null first, because unboxing null throws NullPointerException.
     */
    public Integer getMonthNum() {
        return monthNum;
    }

    /**
     * Stores the value as given; zero or negative values are not rejected.
     */
    public void setMonthNum(Integer monthNum) {
        this.monthNum = monthNum;
    }
}
