/*
 * Carries one batch request for writing standard department quota amounts. The outer object fixes
 * the company, year, currency and whether details are written. Each nested QuotaRecord adds one
 * department and expense item with its per-month amounts. All values are plain fields with getters
 * and setters and no checks, so rules such as months 1 to 12 are left to whoever reads the
 * request. Both classes are Serializable, which needs the concrete List and Map supplied at run
 * time to be serializable too.
 */
package kd.fi.er.business.quota.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * 部门额度 标准额度数据批量刷入 DTO (入参)
 *
 */
public class DeptQuotaBatchUpdateReq implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 公司ID */
    private Long companyId;

    /** 年度 (例如 "2020") */
    private String dateYear;

    /** 币种ID */
    private Long currencyId;

    /** 是否需要明细写入 */
    private Boolean needDetails;

    /** 部门与月份额度数据 */
    private List<QuotaRecord> quotaRecords;

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public String getDateYear() {
        return dateYear;
    }

    public void setDateYear(String dateYear) {
        this.dateYear = dateYear;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    /**
     * Returns the Boolean wrapper, so a request that never set it yields null rather than false,
     * and unboxing that null directly would throw.
     */
    public Boolean getNeedDetails() {
        return needDetails;
    }

    public void setNeedDetails(Boolean needDetails) {
        this.needDetails = needDetails;
    }

    public List<QuotaRecord> getQuotaRecords() {
        return quotaRecords;
    }

    /**
     * Stores the caller's list reference without copying it, so later changes to that list show up
     * in this request.
     */
    public void setQuotaRecords(List<QuotaRecord> quotaRecords) {
        this.quotaRecords = quotaRecords;
    }

    /**
     * 单条数据记录
     */
    public static class QuotaRecord implements Serializable {
        private static final long serialVersionUID = 1L;

        /** 部门ID */
        private Long deptId;

        /** 费用项目ID */
        private Long expenseItemId;

        /**
         * 1-12月的刷入数据
         * Key: 月份 (1~12)
         * Value: 额度金额
         * 如果没有待刷入的值，可以不添加到 Map 中
         */
        private Map<Integer, BigDecimal> monthAmounts;

        public Long getDeptId() {
            return deptId;
        }

        public void setDeptId(Long deptId) {
            this.deptId = deptId;
        }

        public Long getExpenseItemId() {
            return expenseItemId;
        }

        public void setExpenseItemId(Long expenseItemId) {
            this.expenseItemId = expenseItemId;
        }

        public Map<Integer, BigDecimal> getMonthAmounts() {
            return monthAmounts;
        }

        public void setMonthAmounts(Map<Integer, BigDecimal> monthAmounts) {
            this.monthAmounts = monthAmounts;
        }
    }
}
