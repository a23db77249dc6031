/*
 * Carries the two identifiers that a request to unbind a bill's invoices needs. It is a
 * serializable bean with plain accessors and no checks, so both fields start null.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.req;

import java.io.Serializable;

/**
 * 解绑发票页面的请求参数
 */
public class InvoiceUnbindUrlReqExtParam implements Serializable {

    /**
     * Fixed version id, so serialized forms stay readable while the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    /** 发票云缓存单据号 */
    private String billId;
    /** 单据实体 */
    private String entityId;

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }
}
