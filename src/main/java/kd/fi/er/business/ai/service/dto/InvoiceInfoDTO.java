/*
 * Carries the basic invoice fields of a mapping result: serial number, invoice number, type name,
 * total amount, seller and issue date. It only stores these values and derives none of them.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * 映射结果中的发票基本信息
 */
public class InvoiceInfoDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 发票流水号 */
    private String serialNo;

    /** 发票号码 */
    private String invoiceNo;

    /** 发票类型名称 */
    private String invoiceTypeName;

    /** 价税合计 */
    private BigDecimal totalAmount;

    /** 销售方名称 */
    private String salerName;

    /** 开票日期 */
    private Date invoiceDate;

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

    public String getInvoiceTypeName() {
        return invoiceTypeName;
    }

    public void setInvoiceTypeName(String invoiceTypeName) {
        this.invoiceTypeName = invoiceTypeName;
    }

    /**
     * The amount is kept exactly as set, with whatever scale the caller gave, so compare amounts
     * with compareTo rather than equals when their scales may differ.
     */
    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getSalerName() {
        return salerName;
    }

    public void setSalerName(String salerName) {
        this.salerName = salerName;
    }

    /**
     * Returns the same mutable java.util.Date instance that was set, so a caller that changes it
     * also changes this invoice's date.
     */
    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }
}
