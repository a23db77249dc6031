/*
 * Immutable record of one reimbursement counted within a limit period: the bill id, bill number,
 * counted entry id and the amount it takes from the limit.
 */
package kd.fi.er.business.daily.service.model;

import java.math.BigDecimal;

/**
 * 额度期间内的一次报销：报销单及计报销次数的明细（日常、对公报销为费用明细，差旅报销为行程）和其额度占用金额
 */
public class ReimburseAmountDetailBean {

    private final Long billId;

    private final String billNo;

    private final Long entryId;

    /**
     * Set only by the constructor, since the class has no setters.
     */
    private final BigDecimal amount;

    public ReimburseAmountDetailBean(Long billId, String billNo, Long entryId, BigDecimal amount) {
        this.billId = billId;
        this.billNo = billNo;
        this.entryId = entryId;
        this.amount = amount;
    }

    public Long getBillId() {
        return billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public Long getEntryId() {
        return entryId;
    }

    public BigDecimal getAmount() {
        return amount;
    }
}
