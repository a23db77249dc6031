/*
 * Serializable request for saving a voucher to the invoice cloud: it names the bill entity, its
 * entry ids, the invoice serial numbers to bind and the receiving organisation, and nests the
 * voucher's own data in a VoucherInfo. The outer class and VoucherInfo each implement Serializable
 * with their own serialVersionUID, so the nested object is serialised along with the request. All
 * accessors store and return values as given.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

import java.io.Serializable;

/**
 * 保存凭证到发票云的请求参数
 */
public class SaveVoucherRequestParam implements Serializable {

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
    private VoucherInfo voucherInfo;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    /**
     * Returns the stored list of entry ids itself, not a copy.
     */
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

    /**
     * Returns the held VoucherInfo itself; setting fields on it changes this request.
     */
    public VoucherInfo getVoucherInfo() {
        return voucherInfo;
    }

    public void setVoucherInfo(VoucherInfo voucherInfo) {
        this.voucherInfo = voucherInfo;
    }

    /**
     * 凭证信息
     */
    public static class VoucherInfo implements Serializable {

        /**
         * VoucherInfo must be Serializable too, since serialising the outer request also writes
         * this nested object.
         */
        private static final long serialVersionUID = 1L;

        /** 凭证id */
        private String vouchId;
        /** 凭证号 */
        private String vouchNo;
        /** 业务日期 */
        private java.util.Date businessDate;
        /** 期间 */
        private String period;
        /** 入账日期 */
        private java.util.Date accountDate;

        public String getVouchId() {
            return vouchId;
        }

        public void setVouchId(String vouchId) {
            this.vouchId = vouchId;
        }

        public String getVouchNo() {
            return vouchNo;
        }

        public void setVouchNo(String vouchNo) {
            this.vouchNo = vouchNo;
        }

        /**
         * Returns the stored Date object itself, which is mutable; changing it changes this
         * voucher info.
         */
        public java.util.Date getBusinessDate() {
            return businessDate;
        }

        public void setBusinessDate(java.util.Date businessDate) {
            this.businessDate = businessDate;
        }

        /**
         * The period is kept as a plain string with no format check.
         */
        public String getPeriod() {
            return period;
        }

        public void setPeriod(String period) {
            this.period = period;
        }

        public java.util.Date getAccountDate() {
            return accountDate;
        }

        public void setAccountDate(java.util.Date accountDate) {
            this.accountDate = accountDate;
        }
    }
}
