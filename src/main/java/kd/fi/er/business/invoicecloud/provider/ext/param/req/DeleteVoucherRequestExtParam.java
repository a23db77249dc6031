package kd.fi.er.business.invoicecloud.provider.ext.param.req;

import java.io.Serializable;

/**
 * 删除发票云中凭证关联的请求参数
 */
public class DeleteVoucherRequestExtParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 单据实体 */
    private String entityName;
    /** 单据分录id */
    private java.util.List<String> expenseIdArray;
    /** 发票流水号 */
    private java.util.List<String> serialNoArray;
    /** 收票组织id */
    private Long invoiceOrgId;
    /** 凭证id */
    private String vouchId;
    /** 凭证号 */
    private String voucherNo;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public java.util.List<String> getExpenseIdArray() {
        return expenseIdArray;
    }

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

    public String getVouchId() {
        return vouchId;
    }

    public void setVouchId(String vouchId) {
        this.vouchId = vouchId;
    }

    public String getVoucherNo() {
        return voucherNo;
    }

    public void setVoucherNo(String voucherNo) {
        this.voucherNo = voucherNo;
    }
}
