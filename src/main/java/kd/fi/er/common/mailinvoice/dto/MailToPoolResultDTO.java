/*
 * Records the outcome for one invoice taken from a mail attachment: its source mail record,
 * attachment row and file name, whether it reached a bill pool, and either the pool, invoice and
 * amount details or an error message. One file can hold several invoices, so several results may
 * share a mail record and attachment row; the serial number and the numbered file name tell them
 * apart.
 */
package kd.fi.er.common.mailinvoice.dto;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 一张邮件发票的转账单池结果
 */
public class MailToPoolResultDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 邮件记录ID */
    private Long mailRecordId;

    /** 附件行ID */
    private Long fileEntryId;

    /** 文件名，一个文件多张发票时追加序号 */
    private String fileName;

    /** 发票流水号 */
    private String serialNo;

    /** 是否成功 */
    private boolean success;

    /** 失败原因 */
    private String errorMsg;

    /** 账单池ID */
    private Long poolId;

    /** 账单池单据编号 */
    private String poolBillNo;

    /** 发票号码 */
    private String invoiceNo;

    /** 价税合计 */
    private BigDecimal totalAmount;

    /** 入池操作：submit 提交（已定业务事项），save 暂存；命中已有账单池时为空 */
    private String opType;

    /** 第一条费用明细的货物名称 */
    private String goodsName;

    public Long getMailRecordId() {
        return mailRecordId;
    }

    public void setMailRecordId(Long mailRecordId) {
        this.mailRecordId = mailRecordId;
    }

    public Long getFileEntryId() {
        return fileEntryId;
    }

    public void setFileEntryId(Long fileEntryId) {
        this.fileEntryId = fileEntryId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    /**
     * success is a primitive boolean, so a newly built result reads as failed until
     * setSuccess(true) is called.
     */
    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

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

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    /**
     * BigDecimal equals also compares scale, so 100.0 and 100.00 are unequal; compareTo returns 0
     * for them.
     */
    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    /**
     * Besides "submit" and "save", null is a valid value here when an existing pool was matched;
     * "submit".equals(getOpType()) tolerates that null, while calling equals on the result throws.
     */
    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }
}
