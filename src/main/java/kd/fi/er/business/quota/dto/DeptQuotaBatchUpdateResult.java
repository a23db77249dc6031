/*
 * Carries the outcome of a batch write of standard department quota data for one company: a
 * company-level verdict with counts, plus one nested Item per department and expense item handled.
 * Both classes are plain serializable holders with getters and setters. Nothing here computes or
 * checks any value, so whoever fills a result must keep success, action, the three counts and the
 * items list consistent with each other.
 */
package kd.fi.er.business.quota.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 部门额度 标准额度数据批量刷入 结果 (出参)：每个公司一个结果，items 为各部门+费用项目的处理结果
 */
public class DeptQuotaBatchUpdateResult implements Serializable {

    /**
     * Fixed at 1, so serialized results stay readable while the fields stay the same; Item carries
     * its own value independently.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Identifies the company this result reports on; with one result per company, this is the
     * field to match results by.
     */
    private Long companyId;

    private boolean success;

    /** SUCCESS / PARTIAL_SUCCESS / FAILED */
    private String action;

    /**
     * errorCode and message are free text set by whoever fills the result; nothing here ties them
     * to a failed action.
     */
    private String errorCode;

    private String message;

    /**
     * The three counts are plain ints set by the caller; totalCount is not derived from the other
     * two or from the size of items.
     */
    private int totalCount;

    private int successCount;

    private int failCount;

    /**
     * setItems keeps the given list itself rather than a copy, and getItems returns that same
     * list, so later changes to it show in this result; null is accepted.
     */
    private List<Item> items;

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    public List<Item> getItems() {
        return items;
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }

    /**
     * 单条部门+费用项目的处理结果：CREATED / UPDATED / SKIPPED / FAILED
     */
    public static class Item implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Department id and expense item id together identify the pair an item reports on; the
         * names are stored separately and are not checked against the ids.
         */
        private Long deptId;

        private String deptName;

        private Long expenseItemId;

        private String expenseItemName;

        /**
         * Per-item success and action are independent fields, set separately just like the
         * company-level ones.
         */
        private boolean success;

        private String action;

        private String errorCode;

        private String message;

        /** 新建或更新（跳过、失败时为已有）的额度记录id */
        private Long recordId;

        public Long getDeptId() {
            return deptId;
        }

        public void setDeptId(Long deptId) {
            this.deptId = deptId;
        }

        public String getDeptName() {
            return deptName;
        }

        public void setDeptName(String deptName) {
            this.deptName = deptName;
        }

        public Long getExpenseItemId() {
            return expenseItemId;
        }

        public void setExpenseItemId(Long expenseItemId) {
            this.expenseItemId = expenseItemId;
        }

        public String getExpenseItemName() {
            return expenseItemName;
        }

        public void setExpenseItemName(String expenseItemName) {
            this.expenseItemName = expenseItemName;
        }

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public String getAction() {
            return action;
        }

        public void setAction(String action) {
            this.action = action;
        }

        public String getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(String errorCode) {
            this.errorCode = errorCode;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public Long getRecordId() {
            return recordId;
        }

        public void setRecordId(Long recordId) {
            this.recordId = recordId;
        }
    }
}
