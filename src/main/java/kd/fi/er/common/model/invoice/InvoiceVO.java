/*
 * Holds one invoice as the invoice cloud returns it: header amounts and tax, up to five tax-type
 * groups, transport and travel details, buyer and seller data, deduction and blockchain flags,
 * item lines, check results and tax-paid-proof lines. It has no logic; each field has one plain
 * getter and setter, so parsing, defaults and checks are left to its readers. Wrapper-typed fields
 * stay null when a value is absent, and primitive booleans read false. Setters keep the exact
 * object passed, so lists, maps and dates are shared with the caller rather than copied.
 */
package kd.fi.er.common.model.invoice;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 发票云返回的发票数据（值对象），由发票云的 JSON 填充，归一化器从中读取表头、明细与税率信息。
 */
public class InvoiceVO implements Serializable {

    /**
     * Fixed at 1L so Java serialization keeps accepting streams when fields are only added or
     * removed; fields missing from a stream come back null, zero or false.
     */
    private static final long serialVersionUID = 1L;

    /** 发票流水号 */
    private String serialNo;
    /** 发票类型编码 */
    private String invoiceType;
    /** 发票代码 */
    private String invoiceCode;
    /** 发票号码 */
    private String invoiceNo;
    /** 开票日期 */
    private Date invoiceDate;
    /** 特殊票种标识 */
    private String specialTypeMark;
    /** 抬头组织 */
    private Long orgId;
    /** 价税合计 */
    private BigDecimal totalAmount;
    /** 税额 */
    private BigDecimal taxAmount;
    /** 不含税金额 */
    private BigDecimal invoiceAmount;
    /** 税额合计（形式发票） */
    private BigDecimal totalTaxAmount;
    /** 有效税额 */
    private BigDecimal effectiveTaxAmount;
    /** 代扣税率 */
    private BigDecimal withholdingTaxRate;
    /** 代扣税额 */
    private BigDecimal withholdingTaxAmount;
    /** 本位币代扣税额 */
    private BigDecimal curWithholdingTaxAmount;
    /** 币别 */
    private Long currencyId;
    /** 税率 */
    private BigDecimal taxRate;
    /** 税率明细 */
    private String taxDetails;
    /** 第1组税种 */
    private String taxType1;
    /**
     * Each group keeps its rate as text while its tax and pre-tax amounts are BigDecimal, so a
     * reader must parse the rate. For example, new BigDecimal("0.06") works, but text such as "6%"
     * or an empty string throws NumberFormatException.
     */
    private String taxRate1;
    /**
     * Group amounts are fields separate from the header taxAmount and invoiceAmount; nothing here
     * keeps the sum of the groups equal to the header values.
     */
    private BigDecimal taxAmount1;
    private BigDecimal invoiceAmount1;
    /** 第2组税种 */
    private String taxType2;
    /**
     * Groups 2 to 5 repeat the shape of group 1; they are fixed fields rather than a list, so a
     * sixth group would need four new fields and their accessors.
     */
    private String taxRate2;
    private BigDecimal taxAmount2;
    private BigDecimal invoiceAmount2;
    /** 第3组税种 */
    private String taxType3;
    private String taxRate3;
    private BigDecimal taxAmount3;
    private BigDecimal invoiceAmount3;
    /** 第4组税种 */
    private String taxType4;
    private String taxRate4;
    private BigDecimal taxAmount4;
    private BigDecimal invoiceAmount4;
    /** 第5组税种 */
    private String taxType5;
    private String taxRate5;
    private BigDecimal taxAmount5;
    private BigDecimal invoiceAmount5;
    /** 备注 */
    private String remark;
    /** 账期（消费月份）：yyyyMM 或 yyyyMM-yyyyMM */
    private String quotaRemark;
    /** 上车时间 */
    private String timeGetOn;
    /** 下车时间 */
    private String timeGetOff;
    /** 里程（km） */
    private BigDecimal mileage;
    /** 乘车日期 */
    private Date carrierDate;
    /** 火车开车时间 */
    private String trainTime;
    /** 出发时间 */
    private String departureTime;
    /** 车次 */
    private String trainNum;
    /** 航班号 */
    private String flightNum;
    /** 座位等级 */
    private String seatGrade;
    /** 机场建设费 */
    private BigDecimal airportConstructionFee;
    /** 其他税费 */
    private BigDecimal otherTotalTaxAmount;
    /** 保险费 */
    private BigDecimal insurancePremium;
    /** 燃油附加费 */
    private BigDecimal fuelSurcharge;
    /** 发票来源 */
    private String invoiceFrom;
    /** 收票池id */
    private Long billingPoolId;
    /** 原始可报销余额 */
    private BigDecimal oriBalanceAmount;
    /** 是否支持多次报销 */
    private boolean mutiReimburse;
    /** 国家 */
    private String country;
    /** 国家id */
    private Long countryId;
    /** 到期日 */
    private String dueDate;
    /** 是否换开：1 未换开，2 已换开 */
    private String isRevise;
    /** 收票时间 */
    private Date billCreateTime;
    /** 购方名称 */
    private String buyerName;
    /** 购方税号 */
    private String buyerTaxNo;
    /** 购方地址电话 */
    private String buyerAddressPhone;
    /** 销方名称 */
    private String salerName;
    /** 销方税号 */
    private String salerTaxNo;
    /** 查验状态 */
    private String checkStatus;
    /** 第三方扩展字段 */
    private Map<String, Object> thirdPartFieldMap;
    /** 校验信息 */
    private String validateMessage;
    /** 身份证号 */
    private String customerIdentityNum;
    /** 证件号 */
    private String cardNumber;
    /** 红蓝票标识 */
    private String type;
    /** 国内国际标识 */
    private Integer internationalFlag;
    /** XBRL地址 */
    private String xbrlUrl;
    /** 出行日期 */
    private Date travelDate;
    /** 开票地点（出租车） */
    private String place;
    /** 省 */
    private String province;
    /** 市 */
    private String city;
    /** 签注 */
    private String endorsement;
    /** 区块链标识（新版发票云，"1"为是） */
    private String blockChain;
    /** 区块链标识（旧版发票云） */
    private boolean blockchain;
    /** 明细是否一致 */
    private boolean invoiceItemEqual;
    /** 可抵扣标识，"1"为可抵扣 */
    private String canBeDeduction;
    /** 抵扣标识，"1"为可抵扣 */
    private String deductionFlag;
    /** 上传顺序 */
    private Integer uploadSeq;
    /** 行程，如 北京市-北京西站 - 上海市-上海虹桥站 */
    private String trip;
    /** 出发站位置 */
    private StationPosition departurePosition;
    /** 到达站位置 */
    private StationPosition destinationPosition;
    /** 乘车人 */
    private String passengerName;
    /** 改签/退票标识 */
    private String ticketChanges;
    /** 业务类型：1售 2退 3改签 */
    private String businessType;
    /** 业务类型（文字或编码） */
    private String typeOfBusiness;
    /** 票据状态/变更次数 */
    private String invoiceStatus;
    /** 是否个人发票 */
    private boolean personFlag;
    /** 查验结果 */
    private List<VerifyResultInfo> verifyResult;
    /** 发票明细 */
    private List<InvoiceItemVO> items;
    /** 完税证明明细 */
    private List<TaxPaidProofItem> taxPaidProofItems;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getInvoiceCode() {
        return invoiceCode;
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

    /**
     * java.util.Date is mutable and the getter hands out the stored object, so calling setTime on
     * the result changes this invoice's date too; copy the date before altering it.
     */
    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public String getSpecialTypeMark() {
        return specialTypeMark;
    }

    public void setSpecialTypeMark(String specialTypeMark) {
        this.specialTypeMark = specialTypeMark;
    }

    /**
     * orgId is a Long, so null means no header organization was given; unboxing null to long
     * throws NullPointerException.
     */
    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * BigDecimal equals also compares scale, so 100.0 and 100.00 are unequal; compareTo returns 0
     * for them and is the right check for equal amounts.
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

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    /**
     * totalTaxAmount is stored apart from taxAmount and neither is derived from the other here, so
     * whichever one is read, the other may hold a different value or null.
     */
    public BigDecimal getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(BigDecimal totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

    public BigDecimal getEffectiveTaxAmount() {
        return effectiveTaxAmount;
    }

    public void setEffectiveTaxAmount(BigDecimal effectiveTaxAmount) {
        this.effectiveTaxAmount = effectiveTaxAmount;
    }

    public BigDecimal getWithholdingTaxRate() {
        return withholdingTaxRate;
    }

    public void setWithholdingTaxRate(BigDecimal withholdingTaxRate) {
        this.withholdingTaxRate = withholdingTaxRate;
    }

    /**
     * The withholding rate, amount and local-currency amount are three stored values. Nothing here
     * derives one from another, so a rate of 0.10 and an amount of 50.00 are never checked against
     * a base of 500.00.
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

    /**
     * currencyId is a Long id while currencyName is free text; they are set separately, so one may
     * be present without the other.
     */
    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    /**
     * This header rate is a BigDecimal, whereas taxRate1 to taxRate5 are strings and each item has
     * its own BigDecimal taxRate; the three are not kept in step here.
     */
    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    /**
     * taxDetails is text that nothing here parses; its structure is whatever the sender put in.
     */
    public String getTaxDetails() {
        return taxDetails;
    }

    public void setTaxDetails(String taxDetails) {
        this.taxDetails = taxDetails;
    }

    public String getTaxType1() {
        return taxType1;
    }

    public void setTaxType1(String taxType1) {
        this.taxType1 = taxType1;
    }

    public String getTaxRate1() {
        return taxRate1;
    }

    public void setTaxRate1(String taxRate1) {
        this.taxRate1 = taxRate1;
    }

    public BigDecimal getTaxAmount1() {
        return taxAmount1;
    }

    public void setTaxAmount1(BigDecimal taxAmount1) {
        this.taxAmount1 = taxAmount1;
    }

    public BigDecimal getInvoiceAmount1() {
        return invoiceAmount1;
    }

    public void setInvoiceAmount1(BigDecimal invoiceAmount1) {
        this.invoiceAmount1 = invoiceAmount1;
    }

    public String getTaxType2() {
        return taxType2;
    }

    public void setTaxType2(String taxType2) {
        this.taxType2 = taxType2;
    }

    public String getTaxRate2() {
        return taxRate2;
    }

    public void setTaxRate2(String taxRate2) {
        this.taxRate2 = taxRate2;
    }

    public BigDecimal getTaxAmount2() {
        return taxAmount2;
    }

    public void setTaxAmount2(BigDecimal taxAmount2) {
        this.taxAmount2 = taxAmount2;
    }

    public BigDecimal getInvoiceAmount2() {
        return invoiceAmount2;
    }

    public void setInvoiceAmount2(BigDecimal invoiceAmount2) {
        this.invoiceAmount2 = invoiceAmount2;
    }

    public String getTaxType3() {
        return taxType3;
    }

    public void setTaxType3(String taxType3) {
        this.taxType3 = taxType3;
    }

    public String getTaxRate3() {
        return taxRate3;
    }

    public void setTaxRate3(String taxRate3) {
        this.taxRate3 = taxRate3;
    }

    public BigDecimal getTaxAmount3() {
        return taxAmount3;
    }

    public void setTaxAmount3(BigDecimal taxAmount3) {
        this.taxAmount3 = taxAmount3;
    }

    public BigDecimal getInvoiceAmount3() {
        return invoiceAmount3;
    }

    public void setInvoiceAmount3(BigDecimal invoiceAmount3) {
        this.invoiceAmount3 = invoiceAmount3;
    }

    public String getTaxType4() {
        return taxType4;
    }

    public void setTaxType4(String taxType4) {
        this.taxType4 = taxType4;
    }

    public String getTaxRate4() {
        return taxRate4;
    }

    public void setTaxRate4(String taxRate4) {
        this.taxRate4 = taxRate4;
    }

    public BigDecimal getTaxAmount4() {
        return taxAmount4;
    }

    public void setTaxAmount4(BigDecimal taxAmount4) {
        this.taxAmount4 = taxAmount4;
    }

    public BigDecimal getInvoiceAmount4() {
        return invoiceAmount4;
    }

    public void setInvoiceAmount4(BigDecimal invoiceAmount4) {
        this.invoiceAmount4 = invoiceAmount4;
    }

    public String getTaxType5() {
        return taxType5;
    }

    public void setTaxType5(String taxType5) {
        this.taxType5 = taxType5;
    }

    public String getTaxRate5() {
        return taxRate5;
    }

    public void setTaxRate5(String taxRate5) {
        this.taxRate5 = taxRate5;
    }

    public BigDecimal getTaxAmount5() {
        return taxAmount5;
    }

    public void setTaxAmount5(BigDecimal taxAmount5) {
        this.taxAmount5 = taxAmount5;
    }

    public BigDecimal getInvoiceAmount5() {
        return invoiceAmount5;
    }

    public void setInvoiceAmount5(BigDecimal invoiceAmount5) {
        this.invoiceAmount5 = invoiceAmount5;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * The period is text that nothing here parses. A single month looks like 202401; a range looks
     * like 202401-202403, where the hyphen at index 6 separates the start and end months.
     */
    public String getQuotaRemark() {
        return quotaRemark;
    }

    public void setQuotaRemark(String quotaRemark) {
        this.quotaRemark = quotaRemark;
    }

    /**
     * Boarding and alighting times are kept as strings, not dates, so no time zone or format is
     * applied here; they need parsing before they can be compared as times.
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

    public BigDecimal getMileage() {
        return mileage;
    }

    public void setMileage(BigDecimal mileage) {
        this.mileage = mileage;
    }

    /**
     * carrierDate is a Date, while trainTime and departureTime stay strings, so the reader has to
     * combine the date part and the time part of a trip.
     */
    public Date getCarrierDate() {
        return carrierDate;
    }

    public void setCarrierDate(Date carrierDate) {
        this.carrierDate = carrierDate;
    }

    public String getTrainTime() {
        return trainTime;
    }

    public void setTrainTime(String trainTime) {
        this.trainTime = trainTime;
    }

    public String getDepartureTime() {
        return departureTime;
    }

    public void setDepartureTime(String departureTime) {
        this.departureTime = departureTime;
    }

    public String getTrainNum() {
        return trainNum;
    }

    public void setTrainNum(String trainNum) {
        this.trainNum = trainNum;
    }

    public String getFlightNum() {
        return flightNum;
    }

    public void setFlightNum(String flightNum) {
        this.flightNum = flightNum;
    }

    public String getSeatGrade() {
        return seatGrade;
    }

    public void setSeatGrade(String seatGrade) {
        this.seatGrade = seatGrade;
    }

    /**
     * The four air-ticket charges are separate BigDecimal fields, and nothing here adds them into
     * totalAmount; any sum of them must be built by the reader, with null parts counted as absent.
     */
    public BigDecimal getAirportConstructionFee() {
        return airportConstructionFee;
    }

    public void setAirportConstructionFee(BigDecimal airportConstructionFee) {
        this.airportConstructionFee = airportConstructionFee;
    }

    public BigDecimal getOtherTotalTaxAmount() {
        return otherTotalTaxAmount;
    }

    public void setOtherTotalTaxAmount(BigDecimal otherTotalTaxAmount) {
        this.otherTotalTaxAmount = otherTotalTaxAmount;
    }

    public BigDecimal getInsurancePremium() {
        return insurancePremium;
    }

    public void setInsurancePremium(BigDecimal insurancePremium) {
        this.insurancePremium = insurancePremium;
    }

    public BigDecimal getFuelSurcharge() {
        return fuelSurcharge;
    }

    public void setFuelSurcharge(BigDecimal fuelSurcharge) {
        this.fuelSurcharge = fuelSurcharge;
    }

    public String getInvoiceFrom() {
        return invoiceFrom;
    }

    public void setInvoiceFrom(String invoiceFrom) {
        this.invoiceFrom = invoiceFrom;
    }

    /**
     * billingPoolId is a Long and stays null when the data carries no pool id.
     */
    public Long getBillingPoolId() {
        return billingPoolId;
    }

    public void setBillingPoolId(Long billingPoolId) {
        this.billingPoolId = billingPoolId;
    }

    /**
     * oriBalanceAmount is held apart from totalAmount, and nothing here lowers it as the invoice
     * is reimbursed.
     */
    public BigDecimal getOriBalanceAmount() {
        return oriBalanceAmount;
    }

    public void setOriBalanceAmount(BigDecimal oriBalanceAmount) {
        this.oriBalanceAmount = oriBalanceAmount;
    }

    /**
     * The accessor uses get rather than is for a boolean. JavaBeans introspection accepts both
     * forms, so the property name stays mutiReimburse, and its unset value is false.
     */
    public boolean getMutiReimburse() {
        return mutiReimburse;
    }

    public void setMutiReimburse(boolean mutiReimburse) {
        this.mutiReimburse = mutiReimburse;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public Long getCountryId() {
        return countryId;
    }

    public void setCountryId(Long countryId) {
        this.countryId = countryId;
    }

    /**
     * dueDate is a string, not a Date, so no date format is imposed here.
     */
    public String getDueDate() {
        return dueDate;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    /**
     * The field name starts with "is" but holds a string, so the getter is getIsRevise and the
     * property name is isRevise. Its values are "1" and "2", not booleans, so compare with
     * "2".equals(getIsRevise()).
     */
    public String getIsRevise() {
        return isRevise;
    }

    public void setIsRevise(String isRevise) {
        this.isRevise = isRevise;
    }

    /**
     * billCreateTime is a mutable Date shared with the caller, the same as invoiceDate.
     */
    public Date getBillCreateTime() {
        return billCreateTime;
    }

    public void setBillCreateTime(Date billCreateTime) {
        this.billCreateTime = billCreateTime;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public String getBuyerAddressPhone() {
        return buyerAddressPhone;
    }

    public void setBuyerAddressPhone(String buyerAddressPhone) {
        this.buyerAddressPhone = buyerAddressPhone;
    }

    public String getSalerName() {
        return salerName;
    }

    public void setSalerName(String salerName) {
        this.salerName = salerName;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    /**
     * checkStatus holds a string code; CheckStatus.getValue() returns "0" or "2", so compare
     * against those values with equals, not ==.
     */
    public String getCheckStatus() {
        return checkStatus;
    }

    public void setCheckStatus(String checkStatus) {
        this.checkStatus = checkStatus;
    }

    /**
     * The property name thirdPartFieldMap uses a capital P while InvoiceItemVO uses
     * thirdpartFieldMap, so mapping by name treats them as different keys; the map itself is
     * shared with the caller, not copied.
     */
    public Map<String, Object> getThirdPartFieldMap() {
        return thirdPartFieldMap;
    }

    public void setThirdPartFieldMap(Map<String, Object> thirdPartFieldMap) {
        this.thirdPartFieldMap = thirdPartFieldMap;
    }

    public String getValidateMessage() {
        return validateMessage;
    }

    public void setValidateMessage(String validateMessage) {
        this.validateMessage = validateMessage;
    }

    public String getCustomerIdentityNum() {
        return customerIdentityNum;
    }

    public void setCustomerIdentityNum(String customerIdentityNum) {
        this.customerIdentityNum = customerIdentityNum;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * internationalFlag is an Integer, so a comparison like getInternationalFlag() == 1 unboxes it
     * and throws NullPointerException when it was never set; test for null first or use equals.
     */
    public Integer getInternationalFlag() {
        return internationalFlag;
    }

    public void setInternationalFlag(Integer internationalFlag) {
        this.internationalFlag = internationalFlag;
    }

    public String getXbrlUrl() {
        return xbrlUrl;
    }

    public void setXbrlUrl(String xbrlUrl) {
        this.xbrlUrl = xbrlUrl;
    }

    public Date getTravelDate() {
        return travelDate;
    }

    public void setTravelDate(Date travelDate) {
        this.travelDate = travelDate;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getEndorsement() {
        return endorsement;
    }

    public void setEndorsement(String endorsement) {
        this.endorsement = endorsement;
    }

    /**
     * blockChain (a string) and blockchain (a boolean) are two fields whose property names differ
     * only in the case of C; setting one leaves the other unchanged, so a reader has to check each
     * form it cares about.
     */
    public String getBlockChain() {
        return blockChain;
    }

    public void setBlockChain(String blockChain) {
        this.blockChain = blockChain;
    }

    public boolean isBlockchain() {
        return blockchain;
    }

    public void setBlockchain(boolean blockchain) {
        this.blockchain = blockchain;
    }

    public boolean isInvoiceItemEqual() {
        return invoiceItemEqual;
    }

    public void setInvoiceItemEqual(boolean invoiceItemEqual) {
        this.invoiceItemEqual = invoiceItemEqual;
    }

    /**
     * canBeDeduction and deductionFlag are separate strings that both use "1" for deductible;
     * nothing here keeps them in step, and "1".equals(...) treats a null value as not deductible.
     */
    public String getCanBeDeduction() {
        return canBeDeduction;
    }

    public void setCanBeDeduction(String canBeDeduction) {
        this.canBeDeduction = canBeDeduction;
    }

    public String getDeductionFlag() {
        return deductionFlag;
    }

    public void setDeductionFlag(String deductionFlag) {
        this.deductionFlag = deductionFlag;
    }

    /**
     * uploadSeq is an Integer; sorting by it in natural order throws NullPointerException on a
     * null value, so a null-tolerant comparator is needed when some invoices lack it.
     */
    public Integer getUploadSeq() {
        return uploadSeq;
    }

    public void setUploadSeq(Integer uploadSeq) {
        this.uploadSeq = uploadSeq;
    }

    /**
     * trip is one string kept as received; nothing here splits it into departure and arrival
     * parts.
     */
    public String getTrip() {
        return trip;
    }

    public void setTrip(String trip) {
        this.trip = trip;
    }

    /**
     * The position objects are stored by reference and stay null when absent.
     */
    public StationPosition getDeparturePosition() {
        return departurePosition;
    }

    public void setDeparturePosition(StationPosition departurePosition) {
        this.departurePosition = departurePosition;
    }

    public StationPosition getDestinationPosition() {
        return destinationPosition;
    }

    public void setDestinationPosition(StationPosition destinationPosition) {
        this.destinationPosition = destinationPosition;
    }

    public String getPassengerName() {
        return passengerName;
    }

    public void setPassengerName(String passengerName) {
        this.passengerName = passengerName;
    }

    public String getTicketChanges() {
        return ticketChanges;
    }

    public void setTicketChanges(String ticketChanges) {
        this.ticketChanges = ticketChanges;
    }

    /**
     * businessType and typeOfBusiness are two independent fields here; a value of "2" in one says
     * nothing about the other, which may carry text or a code.
     */
    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public String getTypeOfBusiness() {
        return typeOfBusiness;
    }

    public void setTypeOfBusiness(String typeOfBusiness) {
        this.typeOfBusiness = typeOfBusiness;
    }

    public String getInvoiceStatus() {
        return invoiceStatus;
    }

    public void setInvoiceStatus(String invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    /**
     * personFlag is primitive, so an invoice whose data lacks the flag reads as not personal.
     */
    public boolean isPersonFlag() {
        return personFlag;
    }

    public void setPersonFlag(boolean personFlag) {
        this.personFlag = personFlag;
    }

    /**
     * Like items and taxPaidProofItems, this list stays null rather than empty when unset, so
     * loops over it need a null check first; the setter keeps the caller's list.
     */
    public List<VerifyResultInfo> getVerifyResult() {
        return verifyResult;
    }

    public void setVerifyResult(List<VerifyResultInfo> verifyResult) {
        this.verifyResult = verifyResult;
    }

    public List<InvoiceItemVO> getItems() {
        return items;
    }

    /**
     * The caller's list is stored as is, so later adds or removes through either reference are
     * seen by both.
     */
    public void setItems(List<InvoiceItemVO> items) {
        this.items = items;
    }

    public List<TaxPaidProofItem> getTaxPaidProofItems() {
        return taxPaidProofItems;
    }

    public void setTaxPaidProofItems(List<TaxPaidProofItem> taxPaidProofItems) {
        this.taxPaidProofItems = taxPaidProofItems;
    }

    /** 填开单位 */
    private String fillingUnit;
    /** 开票方名称 */
    private String invoicingPartyName;
    /** 不含税金额（文本） */
    private String invoiceMoney;
    /** 是否代开 */
    private String proxyMark;
    /** 发票文件地址 */
    private String downloadUrl;
    /** 认证状态 */
    private Integer authenticateFlag;
    /** 完税证明号码 */
    private String taxPaidProofNo;
    /** 销售方开户行及账号 */
    private String salerAccount;
    /** 金额 */
    private BigDecimal amount;
    /** 销售方地址电话 */
    private String salerAddressPhone;
    /** 购买方开户行及账号 */
    private String buyerAccount;
    /** 费用状态 */
    private String expenseStatus;
    /** 币别名称 */
    private String currencyName;

    public String getFillingUnit() {
        return fillingUnit;
    }

    public void setFillingUnit(String fillingUnit) {
        this.fillingUnit = fillingUnit;
    }

    public String getInvoicingPartyName() {
        return invoicingPartyName;
    }

    public void setInvoicingPartyName(String invoicingPartyName) {
        this.invoicingPartyName = invoicingPartyName;
    }

    /**
     * invoiceMoney is the pre-tax amount as text, kept apart from the BigDecimal invoiceAmount.
     * new BigDecimal("1234.50") gives 1234.50 with scale 2, while blank or non-numeric text throws
     * NumberFormatException.
     */
    public String getInvoiceMoney() {
        return invoiceMoney;
    }

    public void setInvoiceMoney(String invoiceMoney) {
        this.invoiceMoney = invoiceMoney;
    }

    public String getProxyMark() {
        return proxyMark;
    }

    public void setProxyMark(String proxyMark) {
        this.proxyMark = proxyMark;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    /**
     * authenticateFlag is an Integer, so null (never set) and 0 are distinct states.
     */
    public Integer getAuthenticateFlag() {
        return authenticateFlag;
    }

    public void setAuthenticateFlag(Integer authenticateFlag) {
        this.authenticateFlag = authenticateFlag;
    }

    public String getTaxPaidProofNo() {
        return taxPaidProofNo;
    }

    public void setTaxPaidProofNo(String taxPaidProofNo) {
        this.taxPaidProofNo = taxPaidProofNo;
    }

    public String getSalerAccount() {
        return salerAccount;
    }

    public void setSalerAccount(String salerAccount) {
        this.salerAccount = salerAccount;
    }

    /**
     * amount is its own BigDecimal, separate from totalAmount and invoiceAmount; nothing here
     * relates them.
     */
    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getSalerAddressPhone() {
        return salerAddressPhone;
    }

    public void setSalerAddressPhone(String salerAddressPhone) {
        this.salerAddressPhone = salerAddressPhone;
    }

    public String getBuyerAccount() {
        return buyerAccount;
    }

    public void setBuyerAccount(String buyerAccount) {
        this.buyerAccount = buyerAccount;
    }

    public String getExpenseStatus() {
        return expenseStatus;
    }

    public void setExpenseStatus(String expenseStatus) {
        this.expenseStatus = expenseStatus;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }

    /** 号码（铁路电子客票的票号） */
    private String number;

    /**
     * number is separate from invoiceNo; setting one does not fill the other.
     */
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /** 原图地址 */
    private String originalGraphUrl;

    public String getOriginalGraphUrl() {
        return originalGraphUrl;
    }

    public void setOriginalGraphUrl(String originalGraphUrl) {
        this.originalGraphUrl = originalGraphUrl;
    }

    /** 抵扣所属期 */
    private String taxPeriod;

    /**
     * This invoice-level taxPeriod is distinct from the taxPeriod on each InvoiceItemVO and on
     * each TaxPaidProofItem; all three are set independently.
     */
    public String getTaxPeriod() {
        return taxPeriod;
    }

    public void setTaxPeriod(String taxPeriod) {
        this.taxPeriod = taxPeriod;
    }

    /** 票价 */
    private BigDecimal ticketPrice;

    /**
     * ticketPrice is separate from totalAmount; nothing here checks that the fare and the fees add
     * up to the total.
     */
    public BigDecimal getTicketPrice() {
        return ticketPrice;
    }

    public void setTicketPrice(BigDecimal ticketPrice) {
        this.ticketPrice = ticketPrice;
    }

    /** XBRL 类型 */
    private String xbrlType;

    /**
     * xbrlType and xbrlUrl are independent; either can be set without the other.
     */
    public String getXbrlType() {
        return xbrlType;
    }

    public void setXbrlType(String xbrlType) {
        this.xbrlType = xbrlType;
    }

    /**
     * 税收完税证明的一行
     */
    public static class TaxPaidProofItem implements Serializable {

        /**
         * Serializing an InvoiceVO also serializes each row of taxPaidProofItems, so the nested
         * class must be Serializable itself, and it carries its own fixed serialVersionUID.
         */
        private static final long serialVersionUID = 1L;

        /** 税款所属时期 */
        private String taxPeriod;
        /** 原凭证号 */
        private String originalNumber;

        /**
         * A row's taxPeriod is unrelated to the invoice's own taxPeriod field; each is read and
         * set on its own object.
         */
        public String getTaxPeriod() {
            return taxPeriod;
        }

        public void setTaxPeriod(String taxPeriod) {
            this.taxPeriod = taxPeriod;
        }

        public String getOriginalNumber() {
            return originalNumber;
        }

        public void setOriginalNumber(String originalNumber) {
            this.originalNumber = originalNumber;
        }
    }
}
