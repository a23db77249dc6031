/*
 * Mutable query object read by QuotaCtrlMode on every call: its fields select the quota record,
 * the bills scanned and the period. validate rewrites happenDate for each period it checks, so a
 * caller that reuses an instance finds happenDate moved to the last period checked.
 */
package kd.fi.er.business.reimamountctl.model;

import java.time.YearMonth;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 额度查询条件：管控公司、人员(部门)、费用项目及其管控方式、管控币别、业务发生期间、
 * 适用单据（人员/部门额度适用单据参数的单据类型编码）和需排除的单据
 */
public class QuotaAmountBO {

    /**
     * Matched against each bill's reimbursement control company and against the company field of
     * the quota record.
     */
    private Long companyId;

    /** 个人额度为人员id，部门额度为部门id */
    private Long userOrDeptId;

    /**
     * Matched against the expense item of each expense entry or trip entry, and against the
     * record's expenseitem.
     */
    private Long expenseItemId;

    /**
     * Read only for validate's messages.
     */
    private String expenseItemName;

    /** 额度控制方式：1 个人额度，2 部门额度 */
    private String ctrlMode;

    /** 额度控制周期：费用项目的 reimburseamountctlmethod */
    private String ctrlMethod;

    /** 每期可报销次数，0 为不限 */
    private int ctrlCount;

    /** 管控币别：0 原币，其他为本位币 */
    private String ctrlCurrency;

    /**
     * Compared with the currency each strategy derives under ctrlCurrency, and with the currency
     * of the quota record.
     */
    private Long currencyId;

    /**
     * Any month of the wanted period; getPeriod widens it to the full period, so under method E
     * both January and March select the same quarter.
     */
    private YearMonth happenDate;

    /**
     * Bill ids left out of reimbursed totals; null or empty excludes nothing.
     */
    private List<Long> notInIds;

    /**
     * Bill codes 1 to 3, trimmed before use; null means all three bills and an empty list means
     * none. Read only when ctrlMode is 1.
     */
    private List<String> empCtlBill;

    /**
     * Same codes as empCtlBill, read for every ctrlMode other than 1.
     */
    private List<String> deptCtlBill;

    /** 查询所依据的额度记录 */
    private DynamicObject item;

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public Long getUserOrDeptId() {
        return userOrDeptId;
    }

    public void setUserOrDeptId(Long userOrDeptId) {
        this.userOrDeptId = userOrDeptId;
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

    public int getCtrlCount() {
        return ctrlCount;
    }

    public void setCtrlCount(int ctrlCount) {
        this.ctrlCount = ctrlCount;
    }

    public String getCtrlCurrency() {
        return ctrlCurrency;
    }

    public void setCtrlCurrency(String ctrlCurrency) {
        this.ctrlCurrency = ctrlCurrency;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public YearMonth getHappenDate() {
        return happenDate;
    }

    public void setHappenDate(YearMonth happenDate) {
        this.happenDate = happenDate;
    }

    public List<Long> getNotInIds() {
        return notInIds;
    }

    public void setNotInIds(List<Long> notInIds) {
        this.notInIds = notInIds;
    }

    public List<String> getEmpCtlBill() {
        return empCtlBill;
    }

    public void setEmpCtlBill(List<String> empCtlBill) {
        this.empCtlBill = empCtlBill;
    }

    public List<String> getDeptCtlBill() {
        return deptCtlBill;
    }

    public void setDeptCtlBill(List<String> deptCtlBill) {
        this.deptCtlBill = deptCtlBill;
    }

    public void setItem(DynamicObject item) {
        this.item = item;
    }
}
