/*
 * Carries one expense item's balance from an amount query as plain fields that callers fill
 * through setters and read through getters, with no checks between them. Text fields such as
 * balanceLabel, controlMethodLabel and deptLabel sit beside the raw values, so a caller can show
 * the label and still use the name or number. Every field starts as null, and the class holds no
 * other state.
 */
package kd.fi.er.business.ai.service.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

/**
 * 金额查询结果中的单个费用项数据传输对象
 */
public class AmountItemDTO implements Serializable {

    /**
     * Kept fixed at 1 so the serialized form of this DTO stays readable after changes that Java
     * serialization treats as compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 费用项目
     */
    private String expenseName;

    /**
     * 当前余额
     */
    private String balanceLabel;

    /**
     * 币别名称
     */
    private String currencyName;

    /**
     * 余额金额
     */
    private BigDecimal balanceAmount;

    /**
     * 控制方式
     */
    private String controlMethod;

    /**
     * 控制方式说明
     */
    private String controlMethodLabel;

    /**
     * 是否可跨期
     */
    private String reimbursableLabel;

    /**
     * 可报销月份列表
     */
    private List<String> reimbursableMonths;

    /**
     * 部门名字
     */
    private String deptName;

    /**
     * 部门说明
     */
    private String deptLabel;

    public String getExpenseName() {
        return expenseName;
    }

    public void setExpenseName(String expenseName) {
        this.expenseName = expenseName;
    }

    public String getBalanceLabel() {
        return balanceLabel;
    }

    public void setBalanceLabel(String balanceLabel) {
        this.balanceLabel = balanceLabel;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }

    /**
     * Returns the stored BigDecimal, or null when it was never set. The amount is kept apart from
     * balanceLabel, and nothing here keeps the two in step.
     */
    public BigDecimal getBalanceAmount() {
        return balanceAmount;
    }

    public void setBalanceAmount(BigDecimal balanceAmount) {
        this.balanceAmount = balanceAmount;
    }

    public String getControlMethod() {
        return controlMethod;
    }

    public void setControlMethod(String controlMethod) {
        this.controlMethod = controlMethod;
    }

    public String getControlMethodLabel() {
        return controlMethodLabel;
    }

    public void setControlMethodLabel(String controlMethodLabel) {
        this.controlMethodLabel = controlMethodLabel;
    }

    public String getReimbursableLabel() {
        return reimbursableLabel;
    }

    public void setReimbursableLabel(String reimbursableLabel) {
        this.reimbursableLabel = reimbursableLabel;
    }

    public List<String> getReimbursableMonths() {
        return reimbursableMonths;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes to that list show through
     * getReimbursableMonths. Null is accepted.
     */
    public void setReimbursableMonths(List<String> reimbursableMonths) {
        this.reimbursableMonths = reimbursableMonths;
    }

    public String getDeptName() {
        return deptName;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }

    public String getDeptLabel() {
        return deptLabel;
    }

    public void setDeptLabel(String deptLabel) {
        this.deptLabel = deptLabel;
    }
}
