/*
 * Carries one invoice header row and its detail lines as a mutable, serializable bean: identity,
 * amounts and tax, travel route and times, receiving pool, verification results and custom fields.
 * Setters assign their argument unchanged and, apart from getUploadSeq, getters return the field
 * unchanged, with no validation and no derived updates. As a result, related fields such as amount
 * parts and their totals agree only if the caller sets them together. getUploadSeq widens the
 * stored Integer to Long, and getRegionByFlag maps a flag to a region code without touching any
 * field. Before any setter runs, primitives read 0 or false, other fields read null, and
 * customFields is an empty map.
 */
package kd.fi.er.common.model.invoice.bo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.er.common.model.invoice.VerifyResultInfo;

/**
 * 发票分录（表头）业务对象：由归一化器从发票VO映射而来，带其明细行，供写入单据的发票分录。
 */
public class InvoiceEntryBO implements Serializable {

    /**
     * Fixed at 1 so serialized forms stay readable across compatible field changes. Changing the
     * value makes streams written with the old value fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /** 表头分录id */
    private long entryId;
    /** 发票流水号 */
    private String serialNo;
    /** 发票类型id */
    private Long invoiceTypeId;
    /** 发票类型名称 */
    private String invoiceTypeName;
    /** 发票类型编码 */
    private String invoiceType;
    /** 发票代码 */
    private String invoiceCode;
    /** 发票号码 */
    private String invoiceNo;
    /** 特殊票种标识 */
    private String specialTypeMark;
    /** 开票日期 */
    private Date invoiceDate;
    /** 抬头组织 */
    private Long orgId;
    /** 价税合计 */
    private BigDecimal totalAmount;
    /** 税额 */
    private BigDecimal taxAmount;
    /** 不含税金额 */
    private BigDecimal invoiceNoTaxAmount;
    /** 有效税额 */
    private BigDecimal effectiveTaxAmount;
    /** 代扣税率 */
    private BigDecimal invWithholdingTaxRate;
    /** 代扣税额 */
    private BigDecimal invWithholdingTaxAmount;
    /** 本位币代扣税额 */
    private BigDecimal invCurWithholdingTaxAmount;
    /** 税率明细 */
    private String taxDetails;
    /** 税率 */
    private BigDecimal taxRate;
    /** 明细税率汇总，逗号分隔 */
    private String allTaxRate;
    /** 备注 */
    private String remarkInvoice;
    /** 备注（发票分录） */
    private String remark_Invoice;
    /** 乘车日期 */
    private Date carrierDate;
    /** 乘车/起飞时间 */
    private String airTime;
    /** 机场建设费 */
    private BigDecimal airConstFee;
    /** 其他税费 */
    private BigDecimal otherTotalTaxAmount;
    /** 保险费 */
    private BigDecimal insurancePremium;
    /** 机建费、其他税费与保险费之和 */
    private BigDecimal airportConstructionFee;
    /** 发票币别 */
    private Long invoiceCurrencyId;
    /** 发票来源 */
    private String invoiceFrom;
    /** 是否来自发票云 */
    private boolean isFromInvoiceCloud;
    /** 张数 */
    private int invoiceCount;
    /** 收票池id */
    private Long billingPoolId;
    /** 收票池附件 */
    private String poolAttachment;
    /** 原始可报销余额 */
    private BigDecimal oriBalanceAmount;
    /** 收票池报销金额 */
    private BigDecimal poolReimburseAmount;
    /** 国家 */
    private String country;
    /** 国家id */
    private Long countryId;
    /** 上车时间 */
    private String timeGetOn;
    /** 下车时间 */
    private String timeGetOff;
    /** 到期日 */
    private String dueDate;
    /** 是否支持多次报销 */
    private boolean mutiReimburse;
    /** 是否换开：1 未换开 */
    private String invoiceIsChange;
    /** 收票时间 */
    private Date billCreateTime;
    /** 购方税号 */
    private String buyerTaxNo;
    /** 销方税号 */
    private String salerTaxNo;
    /** 查验状态 */
    private String checkStatus;
    /** 第三方扩展字段 */
    private Map<String, Object> thirdPartFieldMap;
    /** 校验信息 */
    private String validateMessage;
    /** 购方名称 */
    private String buyerOrgName;
    /** 销方名称 */
    private String makeOutCompanyName;
    /** 乘车人证件号 */
    private String customerIDNumber;
    /** 红蓝票标识 */
    private String red;
    /** 地区 */
    private String region;
    /** 是否有XBRL */
    private boolean xbrl;
    /** 出行日期 */
    private Date travelDate;
    /** 城市 */
    private String city;
    /** 燃油附加费 */
    private BigDecimal fuelSurcharge;
    /** 购方地址电话 */
    private String buyerAddressPhone;
    /** 签注 */
    private String endorsement;
    /** 区块链发票，"1"为是 */
    private String blockChain;
    /** 明细是否一致 */
    private boolean invoiceItemEqual;
    /** 是否可抵扣 */
    private boolean canBeDeduction;
    /** 是否补录 */
    private boolean supplement;
    /** 是否映射费用项目 */
    private boolean mapExpenseItem;
    /** 上传顺序 */
    private Integer uploadSeq;
    /** 出发地 */
    private String from;
    /** 目的地 */
    private String to;
    /** 出发省 */
    private String startProvince;
    /** 出发市 */
    private String startCity;
    /** 到达省 */
    private String destProvince;
    /** 到达市 */
    private String destCity;
    /** 首行规格型号 */
    private String specModel_h;
    /** 首行单位 */
    private String unit_h;
    /** 首行数量 */
    private BigDecimal num_h;
    /** 首行单价 */
    private BigDecimal unitPrice_h;
    /** 乘车人 */
    private String passengerName;
    /** 是否交通运输凭证，"1"为是 */
    private String transportNote;
    /** 业务类型 */
    private String businessType;
    /** 改签/退票标识 */
    private String ticketChanges;
    /** 是否个人发票 */
    private String personalInvoice;
    /** 购方名称校验是否通过 */
    private String passVerifyBuyerName;
    /** 购方税号校验是否通过 */
    private String passVerifyBuyerTaxNo;
    /** 是否有连号校验结果 */
    private String sequenceNum;
    /** 连号校验信息 */
    private String sequenceNumInfo;
    /** 查验结果 */
    private List<VerifyResultInfo> verifyResult;
    /** 税款所属时期 */
    private String taxPeriod;
    /** 座位等级 */
    private String seatGrade;
    /** 航班/车次 */
    private String flightTrainNums;
    /** 货物或应税劳务名称 */
    private String invoiceGoodsName;
    /** 税收分类名称汇总 */
    private String invoiceAllTaxCode;
    /** 明细行 */
    private List<InvoiceItemEntryBO> invoiceItemEntryBOs;

    /**
     * The id is a primitive long, so an unset row reads as 0 rather than null. This differs from
     * the nullable Long ids such as invoiceTypeId and billingPoolId.
     */
    public long getEntryId() {
        return entryId;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    /**
     * Null until the type is set; a caller that unboxes it into a long without checking gets a
     * NullPointerException.
     */
    public Long getInvoiceTypeId() {
        return invoiceTypeId;
    }

    public void setInvoiceTypeId(Long invoiceTypeId) {
        this.invoiceTypeId = invoiceTypeId;
    }

    public void setInvoiceTypeName(String invoiceTypeName) {
        this.invoiceTypeName = invoiceTypeName;
    }

    /**
     * The type code, type id and type name are three independent fields. Setting one never updates
     * the others, so the caller must fill all three to keep them describing the same type.
     */
    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public void setSpecialTypeMark(String specialTypeMark) {
        this.specialTypeMark = specialTypeMark;
    }

    /**
     * Returns the stored Date instance itself, so mutating it through the returned reference also
     * changes this row's invoice date. The same holds for every Date getter in this class.
     */
    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * The total including tax is stored, not computed. With a no-tax amount of 100.00 and a tax of
     * 6.00, the total reads 106.00 only if the caller also sets it to 106.00, because nothing here
     * checks the sum.
     */
    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public BigDecimal getInvoiceNoTaxAmount() {
        return invoiceNoTaxAmount;
    }

    public void setInvoiceNoTaxAmount(BigDecimal invoiceNoTaxAmount) {
        this.invoiceNoTaxAmount = invoiceNoTaxAmount;
    }

    public void setEffectiveTaxAmount(BigDecimal effectiveTaxAmount) {
        this.effectiveTaxAmount = effectiveTaxAmount;
    }

    public void setInvWithholdingTaxRate(BigDecimal invWithholdingTaxRate) {
        this.invWithholdingTaxRate = invWithholdingTaxRate;
    }

    public void setInvWithholdingTaxAmount(BigDecimal invWithholdingTaxAmount) {
        this.invWithholdingTaxAmount = invWithholdingTaxAmount;
    }

    public void setInvCurWithholdingTaxAmount(BigDecimal invCurWithholdingTaxAmount) {
        this.invCurWithholdingTaxAmount = invCurWithholdingTaxAmount;
    }

    public void setTaxDetails(String taxDetails) {
        this.taxDetails = taxDetails;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    /**
     * Returns the joined tax rates as text, not a number. A caller comparing it with the single
     * BigDecimal in taxRate has to split it on the comma and parse each part first.
     */
    public String getAllTaxRate() {
        return allTaxRate;
    }

    public void setAllTaxRate(String allTaxRate) {
        this.allTaxRate = allTaxRate;
    }

    public void setRemarkInvoice(String remarkInvoice) {
        this.remarkInvoice = remarkInvoice;
    }

    /**
     * remark_Invoice and remarkInvoice are separate fields with separate setters, so writing one
     * leaves the other as it was.
     */
    public String getRemark_Invoice() {
        return remark_Invoice;
    }

    public void setRemark_Invoice(String remark_Invoice) {
        this.remark_Invoice = remark_Invoice;
    }

    public Date getCarrierDate() {
        return carrierDate;
    }

    public void setCarrierDate(Date carrierDate) {
        this.carrierDate = carrierDate;
    }

    public String getAirTime() {
        return airTime;
    }

    public void setAirTime(String airTime) {
        this.airTime = airTime;
    }

    public void setAirConstFee(BigDecimal airConstFee) {
        this.airConstFee = airConstFee;
    }

    public void setOtherTotalTaxAmount(BigDecimal otherTotalTaxAmount) {
        this.otherTotalTaxAmount = otherTotalTaxAmount;
    }

    public void setInsurancePremium(BigDecimal insurancePremium) {
        this.insurancePremium = insurancePremium;
    }

    /**
     * The combined fee is stored as passed and is not recomputed from its parts. With an airport
     * fee of 50, other taxes of 10 and insurance of 20, it reads 80 only after the caller sets 80
     * here, and later changes to any part leave it unchanged.
     */
    public void setAirportConstructionFee(BigDecimal airportConstructionFee) {
        this.airportConstructionFee = airportConstructionFee;
    }

    public Long getInvoiceCurrencyId() {
        return invoiceCurrencyId;
    }

    public void setInvoiceCurrencyId(Long invoiceCurrencyId) {
        this.invoiceCurrencyId = invoiceCurrencyId;
    }

    public void setInvoiceFrom(String invoiceFrom) {
        this.invoiceFrom = invoiceFrom;
    }

    /**
     * Stores a primitive boolean, so an invoice whose source was never set reads as not from the
     * invoice cloud. The matching getter is getIsFromInvoiceCloud, not an is-prefixed one.
     */
    public void setIsFromInvoiceCloud(boolean isFromInvoiceCloud) {
        this.isFromInvoiceCloud = isFromInvoiceCloud;
    }

    public void setInvoiceCount(int invoiceCount) {
        this.invoiceCount = invoiceCount;
    }

    public void setBillingPoolId(Long billingPoolId) {
        this.billingPoolId = billingPoolId;
    }

    public void setPoolAttachment(String poolAttachment) {
        this.poolAttachment = poolAttachment;
    }

    /**
     * The original balance and the pool reimbursement amount are kept apart and are not checked
     * against each other, so a reimbursement larger than the balance is stored as given.
     */
    public void setOriBalanceAmount(BigDecimal oriBalanceAmount) {
        this.oriBalanceAmount = oriBalanceAmount;
    }

    public void setPoolReimburseAmount(BigDecimal poolReimburseAmount) {
        this.poolReimburseAmount = poolReimburseAmount;
    }

    /**
     * The country name and countryId are separate fields; setting the name does not look up or
     * change the id, nor the reverse.
     */
    public void setCountry(String country) {
        this.country = country;
    }

    public void setCountryId(Long countryId) {
        this.countryId = countryId;
    }

    /**
     * The boarding time is a String, not a Date, and is returned exactly as it was set, with no
     * parsing or format check; timeGetOff behaves the same way.
     */
    public String getTimeGetOn() {
        return timeGetOn;
    }

    public void setTimeGetOn(String timeGetOn) {
        this.timeGetOn = timeGetOn;
    }

    public String getTimeGetOff() {
        return timeGetOff;
    }

    public void setTimeGetOff(String timeGetOff) {
        this.timeGetOff = timeGetOff;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    /**
     * A primitive boolean, so unless it is set the invoice reads as not allowing repeated
     * reimbursement.
     */
    public void setMutiReimburse(boolean mutiReimburse) {
        this.mutiReimburse = mutiReimburse;
    }

    public void setInvoiceIsChange(String invoiceIsChange) {
        this.invoiceIsChange = invoiceIsChange;
    }

    public void setBillCreateTime(Date billCreateTime) {
        this.billCreateTime = billCreateTime;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    public void setCheckStatus(String checkStatus) {
        this.checkStatus = checkStatus;
    }

    /**
     * Keeps the caller's map reference rather than a copy, so later changes the caller makes to
     * that map show here. For Java serialization of this object, every value in the map must
     * itself be serializable.
     */
    public void setThirdPartFieldMap(Map<String, Object> thirdPartFieldMap) {
        this.thirdPartFieldMap = thirdPartFieldMap;
    }

    public void setValidateMessage(String validateMessage) {
        this.validateMessage = validateMessage;
    }

    public void setBuyerOrgName(String buyerOrgName) {
        this.buyerOrgName = buyerOrgName;
    }

    public void setMakeOutCompanyName(String makeOutCompanyName) {
        this.makeOutCompanyName = makeOutCompanyName;
    }

    public String getCustomerIDNumber() {
        return customerIDNumber;
    }

    public void setCustomerIDNumber(String customerIDNumber) {
        this.customerIDNumber = customerIDNumber;
    }

    public void setRed(String red) {
        this.red = red;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setXbrl(boolean xbrl) {
        this.xbrl = xbrl;
    }

    public void setTravelDate(Date travelDate) {
        this.travelDate = travelDate;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setFuelSurcharge(BigDecimal fuelSurcharge) {
        this.fuelSurcharge = fuelSurcharge;
    }

    public void setBuyerAddressPhone(String buyerAddressPhone) {
        this.buyerAddressPhone = buyerAddressPhone;
    }

    public void setEndorsement(String endorsement) {
        this.endorsement = endorsement;
    }

    public void setBlockChain(String blockChain) {
        this.blockChain = blockChain;
    }

    public void setInvoiceItemEqual(boolean invoiceItemEqual) {
        this.invoiceItemEqual = invoiceItemEqual;
    }

    /**
     * Deductibility is a primitive boolean that defaults to false, so an invoice never marked
     * reads as not deductible.
     */
    public boolean isCanBeDeduction() {
        return canBeDeduction;
    }

    public void setCanBeDeduction(boolean canBeDeduction) {
        this.canBeDeduction = canBeDeduction;
    }

    public void setSupplement(boolean supplement) {
        this.supplement = supplement;
    }

    public void setMapExpenseItem(boolean mapExpenseItem) {
        this.mapExpenseItem = mapExpenseItem;
    }

    /**
     * Takes an Integer while getUploadSeq returns a Long, so callers read back a widened value;
     * for example, setUploadSeq(7) followed by getUploadSeq() gives 7L.
     */
    public void setUploadSeq(Integer uploadSeq) {
        this.uploadSeq = uploadSeq;
    }

    /**
     * The free-text origin is independent of startProvince and startCity; setting it does not fill
     * or change those fields, and the same is true of to and the destination fields.
     */
    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setStartProvince(String startProvince) {
        this.startProvince = startProvince;
    }

    public String getStartCity() {
        return startCity;
    }

    public void setStartCity(String startCity) {
        this.startCity = startCity;
    }

    public void setDestProvince(String destProvince) {
        this.destProvince = destProvince;
    }

    public String getDestCity() {
        return destCity;
    }

    public void setDestCity(String destCity) {
        this.destCity = destCity;
    }

    public void setSpecModel_h(String specModel_h) {
        this.specModel_h = specModel_h;
    }

    public void setUnit_h(String unit_h) {
        this.unit_h = unit_h;
    }

    public void setNum_h(BigDecimal num_h) {
        this.num_h = num_h;
    }

    public void setUnitPrice_h(BigDecimal unitPrice_h) {
        this.unitPrice_h = unitPrice_h;
    }

    public String getPassengerName() {
        return passengerName;
    }

    public void setPassengerName(String passengerName) {
        this.passengerName = passengerName;
    }

    public void setTransportNote(String transportNote) {
        this.transportNote = transportNote;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public String getTicketChanges() {
        return ticketChanges;
    }

    public void setTicketChanges(String ticketChanges) {
        this.ticketChanges = ticketChanges;
    }

    public void setPersonalInvoice(String personalInvoice) {
        this.personalInvoice = personalInvoice;
    }

    public void setPassVerifyBuyerName(String passVerifyBuyerName) {
        this.passVerifyBuyerName = passVerifyBuyerName;
    }

    public void setPassVerifyBuyerTaxNo(String passVerifyBuyerTaxNo) {
        this.passVerifyBuyerTaxNo = passVerifyBuyerTaxNo;
    }

    public void setSequenceNum(String sequenceNum) {
        this.sequenceNum = sequenceNum;
    }

    public void setSequenceNumInfo(String sequenceNumInfo) {
        this.sequenceNumInfo = sequenceNumInfo;
    }

    /**
     * Stores the caller's list itself, so entries the caller adds or removes afterwards are
     * reflected here; null is accepted and kept.
     */
    public void setVerifyResult(List<VerifyResultInfo> verifyResult) {
        this.verifyResult = verifyResult;
    }

    public void setTaxPeriod(String taxPeriod) {
        this.taxPeriod = taxPeriod;
    }

    public String getSeatGrade() {
        return seatGrade;
    }

    public void setSeatGrade(String seatGrade) {
        this.seatGrade = seatGrade;
    }

    public String getFlightTrainNums() {
        return flightTrainNums;
    }

    public void setFlightTrainNums(String flightTrainNums) {
        this.flightTrainNums = flightTrainNums;
    }

    public String getInvoiceGoodsName() {
        return invoiceGoodsName;
    }

    public void setInvoiceGoodsName(String invoiceGoodsName) {
        this.invoiceGoodsName = invoiceGoodsName;
    }

    public String getInvoiceAllTaxCode() {
        return invoiceAllTaxCode;
    }

    public void setInvoiceAllTaxCode(String invoiceAllTaxCode) {
        this.invoiceAllTaxCode = invoiceAllTaxCode;
    }

    /**
     * Null until setInvoiceItemEntryBOs is called, because this list, unlike customFields, has no
     * default. Once set, it returns the live list, so changes made through it change this row's
     * details.
     */
    public List<InvoiceItemEntryBO> getInvoiceItemEntryBOs() {
        return invoiceItemEntryBOs;
    }

    public void setInvoiceItemEntryBOs(List<InvoiceItemEntryBO> invoiceItemEntryBOs) {
        this.invoiceItemEntryBOs = invoiceItemEntryBOs;
    }

    /**
     * 国内国际标识转地区：1 为国际（"1"），其余为国内（"0"），无标识时为空。
     */
    public String getRegionByFlag(Integer flag) {
        // The null check must come before the comparison below, because comparing a null Integer
        // with 1 would unbox it and throw NullPointerException.
        if (flag == null) {
            return null;
        }
        // The comparison unboxes flag and compares values, so any Integer equal to 1 gives "1"
        // whether or not it is a cached instance, and 0, 2 or -1 all give "0". The result is only
        // returned and is never written to region.
        return flag == 1 ? "1" : "0";
    }

    /** 是否抵扣发票 */
    private boolean isOffset;
    /** 抵扣金额 */
    private BigDecimal offsetAmount;
    /** 进项转出金额 */
    private BigDecimal inOutAmount;
    /** 有效起始日期 */
    private Date startDate;
    /** 有效终止日期 */
    private Date endDate;
    /** 是否联动生成费用明细 */
    private boolean linkageDetail;
    /** 发票行程站点 */
    private String invoiceTripStation;
    /** 自定义字段：字段名 -> 值，写入发票信息分录的同名字段 */
    private Map<String, Object> customFields = new HashMap<>();

    /** 上传顺序；发票信息分录的上传顺序字段为长整数，取值时转为 Long */
    public Long getUploadSeq() {
        // Null is passed through instead of being unboxed, and any other value is widened without
        // loss; for example, a stored 3 becomes 3L.
        return uploadSeq == null ? null : uploadSeq.longValue();
    }

    /**
     * Uses a get prefix instead of is for this primitive boolean; it reads false until
     * setIsOffset(true) is called.
     */
    public boolean getIsOffset() {
        return isOffset;
    }

    public void setIsOffset(boolean isOffset) {
        this.isOffset = isOffset;
    }

    /**
     * The offset amount and the input-tax transfer-out amount are separate nullable values;
     * neither is derived from the other or from taxAmount.
     */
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
     * The validity start and end dates are set independently, and nothing here checks that the
     * start is not after the end.
     */
    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getInvoiceTripStation() {
        return invoiceTripStation;
    }

    public void setInvoiceTripStation(String invoiceTripStation) {
        this.invoiceTripStation = invoiceTripStation;
    }

    /**
     * Returns the live map, which starts as an empty HashMap, so callers can put field-name and
     * value pairs into it directly without a null check.
     */
    public Map<String, Object> getCustomFields() {
        return customFields;
    }

    /**
     * Replaces the map reference instead of merging into it, so entries put in earlier are
     * dropped; passing null makes getCustomFields return null.
     */
    public void setCustomFields(Map<String, Object> customFields) {
        this.customFields = customFields;
    }

    /**
     * A primitive boolean that reads false until set, so linked expense-line generation is off by
     * default.
     */
    public boolean isLinkageDetail() {
        return linkageDetail;
    }

    public void setLinkageDetail(boolean linkageDetail) {
        this.linkageDetail = linkageDetail;
    }

    public BigDecimal getAirConstFee() {
        return airConstFee;
    }

    public BigDecimal getAirportConstructionFee() {
        return airportConstructionFee;
    }

    public Date getBillCreateTime() {
        return billCreateTime;
    }

    public Long getBillingPoolId() {
        return billingPoolId;
    }

    public String getBlockChain() {
        return blockChain;
    }

    public String getBuyerAddressPhone() {
        return buyerAddressPhone;
    }

    public String getBuyerOrgName() {
        return buyerOrgName;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public String getCheckStatus() {
        return checkStatus;
    }

    public String getCountry() {
        return country;
    }

    public Long getCountryId() {
        return countryId;
    }

    public String getDestProvince() {
        return destProvince;
    }

    public String getDueDate() {
        return dueDate;
    }

    public BigDecimal getEffectiveTaxAmount() {
        return effectiveTaxAmount;
    }

    public String getEndorsement() {
        return endorsement;
    }

    public BigDecimal getFuelSurcharge() {
        return fuelSurcharge;
    }

    public BigDecimal getInsurancePremium() {
        return insurancePremium;
    }

    public BigDecimal getInvCurWithholdingTaxAmount() {
        return invCurWithholdingTaxAmount;
    }

    public BigDecimal getInvWithholdingTaxAmount() {
        return invWithholdingTaxAmount;
    }

    public BigDecimal getInvWithholdingTaxRate() {
        return invWithholdingTaxRate;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public String getInvoiceFrom() {
        return invoiceFrom;
    }

    public String getInvoiceIsChange() {
        return invoiceIsChange;
    }

    /**
     * Paired with setIsFromInvoiceCloud; with a get prefix on both, bean tools that match getter
     * and setter names see one property named isFromInvoiceCloud.
     */
    public boolean getIsFromInvoiceCloud() {
        return isFromInvoiceCloud;
    }

    public String getMakeOutCompanyName() {
        return makeOutCompanyName;
    }

    /**
     * Like getIsOffset, this uses a get prefix for a boolean and returns false for a row where the
     * value was never set.
     */
    public boolean getMutiReimburse() {
        return mutiReimburse;
    }

    /**
     * num_h, unit_h, specModel_h and unitPrice_h copy values from the first detail line into the
     * header. They are separate fields, so editing a line in invoiceItemEntryBOs does not update
     * them.
     */
    public BigDecimal getNum_h() {
        return num_h;
    }

    public BigDecimal getOriBalanceAmount() {
        return oriBalanceAmount;
    }

    public BigDecimal getOtherTotalTaxAmount() {
        return otherTotalTaxAmount;
    }

    public String getPassVerifyBuyerName() {
        return passVerifyBuyerName;
    }

    public String getPassVerifyBuyerTaxNo() {
        return passVerifyBuyerTaxNo;
    }

    public String getPersonalInvoice() {
        return personalInvoice;
    }

    public String getPoolAttachment() {
        return poolAttachment;
    }

    public BigDecimal getPoolReimburseAmount() {
        return poolReimburseAmount;
    }

    /**
     * The red or blue mark is kept as a String exactly as set, with no mapping to a boolean.
     */
    public String getRed() {
        return red;
    }

    public String getRegion() {
        return region;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    /**
     * sequenceNum and sequenceNumInfo are set separately; the flag does not decide whether the
     * info text is kept, so both are returned as stored.
     */
    public String getSequenceNum() {
        return sequenceNum;
    }

    public String getSequenceNumInfo() {
        return sequenceNumInfo;
    }

    public String getSpecModel_h() {
        return specModel_h;
    }

    public String getSpecialTypeMark() {
        return specialTypeMark;
    }

    public String getStartProvince() {
        return startProvince;
    }

    /**
     * The tax detail text is stored separately from taxRate and allTaxRate, and none of the three
     * is derived from another.
     */
    public String getTaxDetails() {
        return taxDetails;
    }

    public String getTaxPeriod() {
        return taxPeriod;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public String getTransportNote() {
        return transportNote;
    }

    public BigDecimal getUnitPrice_h() {
        return unitPrice_h;
    }

    public String getUnit_h() {
        return unit_h;
    }

    public String getValidateMessage() {
        return validateMessage;
    }

    public boolean isInvoiceItemEqual() {
        return invoiceItemEqual;
    }

    public boolean isMapExpenseItem() {
        return mapExpenseItem;
    }

    public boolean isSupplement() {
        return supplement;
    }

    /**
     * Like the other is-prefixed getters above, this returns a primitive boolean that is false for
     * any row where the flag was never set.
     */
    public boolean isXbrl() {
        return xbrl;
    }
}
