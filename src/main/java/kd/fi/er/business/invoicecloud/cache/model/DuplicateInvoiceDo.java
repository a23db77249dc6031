/*
 * One place where a duplicate invoice is already used: the bill number and display name of the
 * bill (or billing pool) holding it, the entry id it sits on and the invoice number.
 */
package kd.fi.er.business.invoicecloud.cache.model;

import java.io.Serializable;

/**
 * 重复发票所在单据
 */
public class DuplicateInvoiceDo implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 单据编号 */
    private String billNo;
    /** 分录ID（账单池本身为账单ID） */
    private Long entryId;
    /** 单据名称 */
    private String billName;
    /** 发票号码 */
    private String invoiceNo;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public String getBillName() {
        return billName;
    }

    public void setBillName(String billName) {
        this.billName = billName;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }
}
