/*
 * Carries one expense item's quota result: the item, its control mode and period, and three
 * amounts for the business period. The values are only stored, and nothing here computes the
 * available amount from the quota and reimbursed amounts.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 费用项目额度查询结果：费用项目、额度控制方式与控制周期，以及业务发生期间的额度、已报销金额和可用金额
 * （不控制额度的费用项目三个金额为空）
 */
public class QuotaResultDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long expenseItemId;

    private String expenseItemName;

    /** 额度控制方式：0 不控制，1 个人额度，2 部门额度 */
    private String ctrlMode;

    /** 额度控制周期：费用项目的 reimburseamountctlmethod */
    private String ctrlMethod;

    /**
     * The three amount fields are BigDecimal and stay null for items without quota control, so
     * check each one for null before any arithmetic or comparison.
     */
    private BigDecimal quotaAmount;

    private BigDecimal reimedAmount;

    private BigDecimal availableAmount;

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

    /**
     * ctrlMode is a String, so compare it as text against "0", "1" or "2" rather than parsing it
     * as a number.
     */
    public String getCtrlMode() {
        return ctrlMode;
    }

    public void setCtrlMode(String ctrlMode) {
        this.ctrlMode = ctrlMode;
    }

    public String getCtrlMethod() {
        return ctrlMethod;
    }

    public void setCtrlMethod(String ctrlMethod) {
        this.ctrlMethod = ctrlMethod;
    }

    public BigDecimal getQuotaAmount() {
        return quotaAmount;
    }

    public void setQuotaAmount(BigDecimal quotaAmount) {
        this.quotaAmount = quotaAmount;
    }

    public BigDecimal getReimedAmount() {
        return reimedAmount;
    }

    public void setReimedAmount(BigDecimal reimedAmount) {
        this.reimedAmount = reimedAmount;
    }

    public BigDecimal getAvailableAmount() {
        return availableAmount;
    }

    public void setAvailableAmount(BigDecimal availableAmount) {
        this.availableAmount = availableAmount;
    }
}
