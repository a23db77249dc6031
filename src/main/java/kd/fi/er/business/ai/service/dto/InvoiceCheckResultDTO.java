/*
 * Groups the per-invoice check details of one bill, which is identified by its ID and entity name;
 * the class only stores these values and checks none of them.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 一张单据的发票查验结果
 */
public class InvoiceCheckResultDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 单据ID */
    private Long billId;

    /** 单据类型标识 */
    private String entityName;

    /** 各发票的查验结果 */
    private List<InvoiceCheckDetail> details;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    /**
     * Returns the stored list itself rather than a copy, so changes made through it are seen by
     * every holder; it stays null until setDetails is called.
     */
    public List<InvoiceCheckDetail> getDetails() {
        return details;
    }

    public void setDetails(List<InvoiceCheckDetail> details) {
        this.details = details;
    }
}
