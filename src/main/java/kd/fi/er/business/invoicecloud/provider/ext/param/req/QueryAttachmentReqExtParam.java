/*
 * Holds the keys for looking up a bill's attachments: the bill's numeric id and number, its entity
 * name and the receiving organisation. It is a serializable bean with no validation, so any field
 * may be null.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.req;

import java.io.Serializable;

/**
 * 查询单据在发票云的附件的请求参数
 */
public class QueryAttachmentReqExtParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 单据id */
    private Long billId;
    /** 单据编号 */
    private String billNo;
    /** 单据实体 */
    private String entityName;
    /** 收票组织id */
    private Long orgInvoiceId;

    public Long getBillId() {
        return billId;
    }

    /**
     * Boxed Long, so the id is null until set, and a caller that unboxes it to long would then
     * throw.
     */
    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public Long getOrgInvoiceId() {
        return orgInvoiceId;
    }

    public void setOrgInvoiceId(Long orgInvoiceId) {
        this.orgInvoiceId = orgInvoiceId;
    }
}
