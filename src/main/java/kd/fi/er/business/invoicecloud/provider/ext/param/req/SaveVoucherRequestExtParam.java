/*
 * Carries the data for saving a voucher: the bill entity, the entry ids and invoice serial numbers
 * to bind, the receiving organisation and the voucher itself. As a serializable bean it holds
 * references only. The two id lists are separate, and nothing here pairs them or checks that their
 * lengths match.
 */
package kd.fi.er.business.invoicecloud.provider.ext.param.req;

import java.io.Serializable;

/**
 * 保存凭证到发票云的请求参数（扩展版）
 */
public class SaveVoucherRequestExtParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 单据实体 */
    private String entityName;
    /** 单据分录id */
    private java.util.List<String> expenseIdArray;
    /** 需绑定的发票流水号 */
    private java.util.List<String> serialNoArray;
    /** 收票组织id */
    private Long invoiceOrgId;
    /** 凭证信息 */
    private kd.fi.er.business.invoicecloud.provider.ext.param.model.VoucherInfo voucherInfo;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public java.util.List<String> getExpenseIdArray() {
        return expenseIdArray;
    }

    /**
     * Stores the list reference as given, so the caller's later edits to it carry into this
     * request.
     */
    public void setExpenseIdArray(java.util.List<String> expenseIdArray) {
        this.expenseIdArray = expenseIdArray;
    }

    public java.util.List<String> getSerialNoArray() {
        return serialNoArray;
    }

    public void setSerialNoArray(java.util.List<String> serialNoArray) {
        this.serialNoArray = serialNoArray;
    }

    public Long getInvoiceOrgId() {
        return invoiceOrgId;
    }

    public void setInvoiceOrgId(Long invoiceOrgId) {
        this.invoiceOrgId = invoiceOrgId;
    }

    public kd.fi.er.business.invoicecloud.provider.ext.param.model.VoucherInfo getVoucherInfo() {
        return voucherInfo;
    }

    /**
     * Java serialization of this object fails unless the VoucherInfo held here is serializable
     * too.
     */
    public void setVoucherInfo(kd.fi.er.business.invoicecloud.provider.ext.param.model.VoucherInfo voucherInfo) {
        this.voucherInfo = voucherInfo;
    }
}
