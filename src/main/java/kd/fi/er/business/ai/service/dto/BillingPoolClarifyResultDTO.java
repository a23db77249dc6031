/*
 * Serializable row for one billing pool awaiting clarification. It combines the pool's identity,
 * the invoice's details, its amounts and status, and the business item if one is assigned. It is a
 * plain bean: setters store values without checks, and nothing keeps related fields consistent
 * with each other.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * 待澄清的一张账单池
 */
public class BillingPoolClarifyResultDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 账单池ID */
    private Long poolId;

    /** 账单池单据编号 */
    private String poolBillNo;

    /** 发票流水号 */
    private String serialNo;

    /** 发票号码 */
    private String invoiceNo;

    /** 价税合计 */
    private BigDecimal totalAmount;

    /** 原票余额 */
    private BigDecimal oriBalanceAmount;

    /** 发票类型ID */
    private Long invoiceTypeId;

    /** 发票类型名称 */
    private String invoiceTypeName;

    /** 开票方名称 */
    private String makeOutcompName;

    /** 开票日期 */
    private Date invoiceDate;

    /** 单据状态 */
    private String billStatus;

    /** 是否已有业务事项 */
    private boolean hasBizItem;

    /** 业务事项ID */
    private Long bizItemId;

    /** 业务事项名称 */
    private String bizItemName;

    public Long getPoolId() {
        return poolId;
    }

    public void setPoolId(Long poolId) {
        this.poolId = poolId;
    }

    public String getPoolBillNo() {
        return poolBillNo;
    }

    public void setPoolBillNo(String poolBillNo) {
        this.poolBillNo = poolBillNo;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    /**
     * BigDecimal is stored as given, including its scale. Compare amounts with compareTo rather
     * than equals, because 1.0 and 1.00 are not equal under equals.
     */
    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public BigDecimal getOriBalanceAmount() {
        return oriBalanceAmount;
    }

    /**
     * The remaining original balance is an independent field. Nothing here checks it against the
     * total amount.
     */
    public void setOriBalanceAmount(BigDecimal oriBalanceAmount) {
        this.oriBalanceAmount = oriBalanceAmount;
    }

    public Long getInvoiceTypeId() {
        return invoiceTypeId;
    }

    /**
     * The type id and type name are set separately, and nothing here ties one to the other.
     */
    public void setInvoiceTypeId(Long invoiceTypeId) {
        this.invoiceTypeId = invoiceTypeId;
    }

    public String getInvoiceTypeName() {
        return invoiceTypeName;
    }

    public void setInvoiceTypeName(String invoiceTypeName) {
        this.invoiceTypeName = invoiceTypeName;
    }

    public String getMakeOutcompName() {
        return makeOutcompName;
    }

    public void setMakeOutcompName(String makeOutcompName) {
        this.makeOutcompName = makeOutcompName;
    }

    public Date getInvoiceDate() {
        return invoiceDate;
    }

    /**
     * Date is mutable and stored by reference, so changing the caller's Date object afterwards
     * also changes the value seen here.
     */
    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public boolean isHasBizItem() {
        return hasBizItem;
    }

    /**
     * hasBizItem is a separate primitive flag that defaults to false. It is not derived from
     * bizItemId; each is set on its own.
     */
    public void setHasBizItem(boolean hasBizItem) {
        this.hasBizItem = hasBizItem;
    }

    public Long getBizItemId() {
        return bizItemId;
    }

    /**
     * Boxed Long, so null means no business item id was set.
     */
    public void setBizItemId(Long bizItemId) {
        this.bizItemId = bizItemId;
    }

    public String getBizItemName() {
        return bizItemName;
    }

    public void setBizItemName(String bizItemName) {
        this.bizItemName = bizItemName;
    }
}
