/*
 * Result of sending invoices to the billing pool. Its nested PoolInfoDTO describes one billing pool
 * record; InvoiceToPoolAndReimburseResultDTO and UploadAndReimburseResponse.PoolPhaseResult reuse
 * that type for their pool lists, so a list can be passed between them as is.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 发票同步费用池结果
 */
public class InvoiceToPoolResultDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 是否全部入池成功 */
    private boolean success;

    /** 失败原因 */
    private String errorMsg;

    /** 各发票的费用池信息 */
    private List<PoolInfoDTO> poolList;

    /**
     * The top-level success flag is a primitive boolean that is set apart from the per-item flags
     * in poolList. Nothing here derives it from those flags, so whoever fills the result must keep
     * the two in agreement.
     */
    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * This errorMsg and each PoolInfoDTO's own errorMsg are independent fields, so reading one
     * never reflects the other.
     */
    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    /**
     * Returned by reference and null until set, so check for null before iterating.
     */
    public List<PoolInfoDTO> getPoolList() {
        return poolList;
    }

    public void setPoolList(List<PoolInfoDTO> poolList) {
        this.poolList = poolList;
    }

    /**
     * 费用池同步信息
     */
    public static class PoolInfoDTO implements Serializable {

        /**
         * PoolInfoDTO is a static nested class, so it can be created and serialized without an
         * outer instance. Its fixed serialVersionUID lets older serialized forms stay readable
         * when only fields are added.
         */
        private static final long serialVersionUID = 1L;

        /** 费用池ID */
        private Long poolId;

        /** 费用池单据编号 */
        private String poolBillNo;

        /** 发票流水号 */
        private String serialNo;

        /** 发票号码 */
        private String invoiceNo;

        /** 是否入池成功 */
        private Boolean success;

        /** 失败原因 */
        private String errorMsg;

        /** 价税合计 */
        private java.math.BigDecimal totalAmount;

        /** 原票余额 */
        private java.math.BigDecimal oriBalanceAmount;

        /** 关联单据编号 */
        private String relBillNo;

        /** 报销进度：unreimbursed / reimbursing / reimbursed */
        private String reimburseStatus;

        /** 发票类型ID */
        private Long invoiceTypeId;

        /** 发票类型名称 */
        private String invoiceTypeName;

        public Long getPoolId() {
            return poolId;
        }

        public void setPoolId(Long poolId) {
            this.poolId = poolId;
        }

        public String getPoolBillNo() {
            return poolBillNo;
        }

        public void setPoolBillNo(String poolBillNo) {
            this.poolBillNo = poolBillNo;
        }

        public String getSerialNo() {
            return serialNo;
        }

        public void setSerialNo(String serialNo) {
            this.serialNo = serialNo;
        }

        public String getInvoiceNo() {
            return invoiceNo;
        }

        public void setInvoiceNo(String invoiceNo) {
            this.invoiceNo = invoiceNo;
        }

        /**
         * Unlike the outer flag, success here is a boxed Boolean with three states: true, false,
         * and null when no outcome was recorded. Unboxing it directly, for example inside an if,
         * throws NullPointerException when it is null.
         */
        public Boolean getSuccess() {
            return success;
        }

        public void setSuccess(Boolean success) {
            this.success = success;
        }

        public String getErrorMsg() {
            return errorMsg;
        }

        public void setErrorMsg(String errorMsg) {
            this.errorMsg = errorMsg;
        }

        /**
         * totalAmount and oriBalanceAmount are both stored exactly as set, and the class computes
         * neither one from the other.
         */
        public java.math.BigDecimal getTotalAmount() {
            return totalAmount;
        }

        public void setTotalAmount(java.math.BigDecimal totalAmount) {
            this.totalAmount = totalAmount;
        }

        public java.math.BigDecimal getOriBalanceAmount() {
            return oriBalanceAmount;
        }

        public void setOriBalanceAmount(java.math.BigDecimal oriBalanceAmount) {
            this.oriBalanceAmount = oriBalanceAmount;
        }

        public String getRelBillNo() {
            return relBillNo;
        }

        public void setRelBillNo(String relBillNo) {
            this.relBillNo = relBillNo;
        }

        /**
         * reimburseStatus is a plain String rather than an enum, so the three states listed on the
         * field are not enforced; compare it with equals against the exact lowercase values.
         */
        public String getReimburseStatus() {
            return reimburseStatus;
        }

        public void setReimburseStatus(String reimburseStatus) {
            this.reimburseStatus = reimburseStatus;
        }

        /**
         * invoiceTypeId and invoiceTypeName are set separately, and nothing here keeps the name
         * matched to the ID.
         */
        public Long getInvoiceTypeId() {
            return invoiceTypeId;
        }

        public void setInvoiceTypeId(Long invoiceTypeId) {
            this.invoiceTypeId = invoiceTypeId;
        }

        public String getInvoiceTypeName() {
            return invoiceTypeName;
        }

        public void setInvoiceTypeName(String invoiceTypeName) {
            this.invoiceTypeName = invoiceTypeName;
        }

        /** 开票方名称 */
        private String makeOutcompName;

        /** 开票日期 */
        private java.util.Date invoiceDate;

        /**
         * makeOutcompName and invoiceDate are declared below the other accessors but behave like
         * every other field of this class.
         */
        public String getMakeOutcompName() {
            return makeOutcompName;
        }

        public void setMakeOutcompName(String makeOutcompName) {
            this.makeOutcompName = makeOutcompName;
        }

        /**
         * Returns the stored java.util.Date itself, so changing it alters this record's invoice
         * date.
         */
        public java.util.Date getInvoiceDate() {
            return invoiceDate;
        }

        public void setInvoiceDate(java.util.Date invoiceDate) {
            this.invoiceDate = invoiceDate;
        }
    }
}
