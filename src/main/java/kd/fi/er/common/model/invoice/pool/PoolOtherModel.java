/*
 * Other facts of the invoice behind a billing-pool record: sequence number, whether it was changed,
 * its check status and message, remark and the transfer-out and non-deduction reasons.
 */
package kd.fi.er.common.model.invoice.pool;

import java.io.Serializable;

/**
 * 账单池生成模型-其他信息
 */
public class PoolOtherModel implements Serializable {
    /**
     * Fixed at 1L, so older serialized forms still read back after a field is added, with that
     * field null or false.
     */
    private static final long serialVersionUID = 1L;

    /** 发票序列号 */
    private String sequenceNum;

    /** 顺序号信息 */
    private String sequenceNumInfo;

    /** 发票是否变更 */
    private boolean invoiceIsChange;

    /** 发票真伪 */
    private String ie_validaTest;

    /** 校验信息 */
    private String validateMessage;

    /** 备注 */
    private String remark_invoice;

    /** 转出原因 */
    private String reasonForTransferOut;

    /** 不抵扣原因 */
    private String nodeductionreason;

    public String getSequenceNum() {
        return sequenceNum;
    }

    public void setSequenceNum(String sequenceNum) {
        this.sequenceNum = sequenceNum;
    }

    public String getSequenceNumInfo() {
        return sequenceNumInfo;
    }

    public void setSequenceNumInfo(String sequenceNumInfo) {
        this.sequenceNumInfo = sequenceNumInfo;
    }

    /**
     * This uses a get prefix on a primitive boolean, which JavaBeans introspection accepts as the
     * read method of invoiceIsChange. An unset value reads false.
     */
    public boolean getInvoiceIsChange() {
        return invoiceIsChange;
    }

    public void setInvoiceIsChange(boolean invoiceIsChange) {
        this.invoiceIsChange = invoiceIsChange;
    }

    /**
     * The underscore and mixed case carry into the bean property ie_validaTest, so lookups by name
     * need that exact spelling.
     */
    public String getIe_validaTest() {
        return ie_validaTest;
    }

    public void setIe_validaTest(String ie_validaTest) {
        this.ie_validaTest = ie_validaTest;
    }

    /**
     * This is free text stored as given, and nothing here ties it to the check status above.
     */
    public String getValidateMessage() {
        return validateMessage;
    }

    public void setValidateMessage(String validateMessage) {
        this.validateMessage = validateMessage;
    }

    public String getRemark_invoice() {
        return remark_invoice;
    }

    public void setRemark_invoice(String remark_invoice) {
        this.remark_invoice = remark_invoice;
    }

    /**
     * The transfer-out reason and the non-deduction reason are separate strings, and both are null
     * until set.
     */
    public String getReasonForTransferOut() {
        return reasonForTransferOut;
    }

    public void setReasonForTransferOut(String reasonForTransferOut) {
        this.reasonForTransferOut = reasonForTransferOut;
    }

    /**
     * The name is all lowercase, unlike its neighbours, so property lookups must match it exactly.
     */
    public String getNodeductionreason() {
        return nodeductionreason;
    }

    public void setNodeductionreason(String nodeductionreason) {
        this.nodeductionreason = nodeductionreason;
    }
}
