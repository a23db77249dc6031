/*
 * Request input for sending invoices to the billing pool. Its nested InvoicePoolItem describes one
 * invoice to send, and InvoiceToPoolAndReimburseReqModel reuses that item type for its own invoice
 * list instead of declaring one.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * 发票同步费用池请求参数
 */
public class InvoiceToPoolReqModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 同步费用池的发票 */
    private List<InvoicePoolItem> invoiceItems;

    /** 报销人，空时为当前用户 */
    private Long applierId;

    /** 报销部门 */
    private Long deptId;

    /** 报销公司 */
    private Long companyId;

    /** 承担公司 */
    private Long costCompanyId;

    /** 调用方是否已做过合规性校验 */
    private boolean complianceChecked;

    /** 发票台账来源 */
    private String invoiceFrom;

    /**
     * The invoice list is stored and returned by reference, so it is null until set, and later
     * edits to the caller's list show through.
     */
    public List<InvoicePoolItem> getInvoiceItems() {
        return invoiceItems;
    }

    public void setInvoiceItems(List<InvoicePoolItem> invoiceItems) {
        this.invoiceItems = invoiceItems;
    }

    /**
     * applierId is a boxed Long, so null can mean not given. This class does not substitute the
     * current user itself, so that default must be applied by the code that reads the request.
     */
    public Long getApplierId() {
        return applierId;
    }

    public void setApplierId(Long applierId) {
        this.applierId = applierId;
    }

    public Long getDeptId() {
        return deptId;
    }

    public void setDeptId(Long deptId) {
        this.deptId = deptId;
    }

    /**
     * companyId and costCompanyId are separate fields with no link between them, so setting one
     * never fills in the other.
     */
    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public Long getCostCompanyId() {
        return costCompanyId;
    }

    public void setCostCompanyId(Long costCompanyId) {
        this.costCompanyId = costCompanyId;
    }

    /**
     * complianceChecked is a primitive boolean, so a request that never sets it reports false,
     * meaning the caller has not done the check.
     */
    public boolean isComplianceChecked() {
        return complianceChecked;
    }

    public void setComplianceChecked(boolean complianceChecked) {
        this.complianceChecked = complianceChecked;
    }

    /**
     * invoiceFrom is a free string that is kept exactly as set; no value is checked or mapped
     * here.
     */
    public String getInvoiceFrom() {
        return invoiceFrom;
    }

    public void setInvoiceFrom(String invoiceFrom) {
        this.invoiceFrom = invoiceFrom;
    }

    /**
     * 同步费用池的单张发票
     */
    public static class InvoicePoolItem implements Serializable {

        private static final long serialVersionUID = 1L;

        /** 发票流水号 */
        private String serialNo;

        /** 业务事项ID，0 表示不绑定业务事项 */
        private Long bizItemId;

        /** 按月分摊的月份数，大于 1 时按月拆分费用明细 */
        private Integer monthNum;

        /** 报销起始时间 */
        private Date reimDate;

        public String getSerialNo() {
            return serialNo;
        }

        public void setSerialNo(String serialNo) {
            this.serialNo = serialNo;
        }

        /**
         * bizItemId is a boxed Long, so null (never set) and 0 are different states; the class
         * does not turn one into the other.
         */
        public Long getBizItemId() {
            return bizItemId;
        }

        public void setBizItemId(Long bizItemId) {
            this.bizItemId = bizItemId;
        }

        /**
         * monthNum is a boxed Integer and may be null; nothing here checks its range, so a null or
         * non-positive value reaches whatever code splits the expense lines.
         */
        public Integer getMonthNum() {
            return monthNum;
        }

        public void setMonthNum(Integer monthNum) {
            this.monthNum = monthNum;
        }

        /**
         * Returns the same Date instance that was set, so changing it afterwards also changes this
         * item's reimbursement start date.
         */
        public Date getReimDate() {
            return reimDate;
        }

        public void setReimDate(Date reimDate) {
            this.reimDate = reimDate;
        }
    }
}
