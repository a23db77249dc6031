/*
 * Serializable request that pairs one bill, identified by id and entity name, with the invoices to
 * verify for it.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 单据的发票查验请求：单据与其待查验的发票
 */
public class BillInvoiceQueryModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 单据ID */
    private Long billId;

    /** 单据类型标识 */
    private String entityName;

    /** 待查验的发票 */
    private List<InvoiceQueryModel> queryList;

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

    public List<InvoiceQueryModel> getQueryList() {
        return queryList;
    }

    /**
     * Stored by reference without copying. A null or empty list is accepted as is.
     */
    public void setQueryList(List<InvoiceQueryModel> queryList) {
        this.queryList = queryList;
    }
}
