/*
 * One bill within which an invoice may be used again (multi-reimbursement): the bill's id as
 * text and its entity number. Sent to the invoice cloud as the allowed repeat scope of a serial
 * number.
 */
package kd.fi.er.business.invoicecloud.model;

import java.io.Serializable;

/**
 * 发票允许重复使用的单据范围
 */
public class RepeatScope implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 单据ID */
    private String expenseId;
    /** 单据实体编码 */
    private String entityId;

    public String getExpenseId() {
        return expenseId;
    }

    public void setExpenseId(String expenseId) {
        this.expenseId = expenseId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }
}
