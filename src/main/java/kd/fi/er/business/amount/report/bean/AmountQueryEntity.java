/*
 * Carries one row of the quota query. The amounts and labels are fixed in the constructor, the
 * display fields for currency, department and control count are set afterwards, and three lists
 * are filled after construction. The month lists grow through the add methods. The balance list
 * grows only by adding to the list that getBalanceList returns. MonthQuota entries stay mutable so
 * an allocation step can move part of a period's balance into its amount and flag the period.
 */
package kd.fi.er.business.amount.report.bean;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 额度查询的一行：一个费用项目在某管控方式、币别、管控对象（人员或部门）下的额度、可报销余额、
 * 已报销金额和年度总额，以及按月、按季管控时今年和去年仍有可报余额的期间
 */
public class AmountQueryEntity {

    private final String expenseimgurl;
    private final Long expenseitemid;
    private final Long currencyid;
    private final String expensenamelab;
    private final String controlmethodlab;
    private final String controlmethod;
    private final String balancelab;
    /**
     * Passed in as given; a null is kept and returned by getBalanceanomount's getter unchanged.
     */
    private final BigDecimal balanceamount;
    private final String usedlab;
    private final BigDecimal usedamount;
    private final String yeartotallab;
    private final BigDecimal yeartotalamount;
    private final String ctrlmode;
    /** 个人额度为人员id，部门额度为部门id */
    private final Long userdeptid;

    private Integer ctlcount;
    private String currencyname;
    private String deptname;
    private String deptlabe;

    /** 今年有可报余额的月份（或季度） */
    private final List<String> thisyearmonths = new ArrayList<>();
    /** 去年有可报余额的月份（或季度） */
    private final List<String> lastyearmonths = new ArrayList<>();
    /** 各期间（yyyyMM，季度取首月）的可报余额 */
    private final List<MonthQuota> balanceList = new ArrayList<>();

    public AmountQueryEntity(String expenseimgurl, Long expenseitemid, Long currencyid, String expensenamelab,
            String controlmethodlab, String controlmethod, String balancelab, BigDecimal balanceamount,
            String usedlab, BigDecimal usedamount, String yeartotallab, BigDecimal yeartotalamount, String ctrlmode,
            Long userdeptid) {
        this.expenseimgurl = expenseimgurl;
        this.expenseitemid = expenseitemid;
        this.currencyid = currencyid;
        this.expensenamelab = expensenamelab;
        this.controlmethodlab = controlmethodlab;
        this.controlmethod = controlmethod;
        this.balancelab = balancelab;
        this.balanceamount = balanceamount;
        this.usedlab = usedlab;
        this.usedamount = usedamount;
        this.yeartotallab = yeartotallab;
        this.yeartotalamount = yeartotalamount;
        this.ctrlmode = ctrlmode;
        this.userdeptid = userdeptid;
    }

    /**
     * Returns expenseitemid.
     */
    public Long getExpenseid() {
        return expenseitemid;
    }

    public String getExpensenamelab() {
        return expensenamelab;
    }

    public String getControlmethodlab() {
        return controlmethodlab;
    }

    public String getControlmethod() {
        return controlmethod;
    }

    public String getBalancelab() {
        return balancelab;
    }

    public BigDecimal getBalanceamount() {
        return balanceamount;
    }

    /**
     * ctlcount has a setter only; it stays null until this is called.
     */
    public void setCtlcount(Integer ctlcount) {
        this.ctlcount = ctlcount;
    }

    public String getCurrencyname() {
        return currencyname;
    }

    public void setCurrencyname(String currencyname) {
        this.currencyname = currencyname;
    }

    public String getDeptname() {
        return deptname;
    }

    public void setDeptname(String deptname) {
        this.deptname = deptname;
    }

    public String getDeptlabe() {
        return deptlabe;
    }

    public void setDeptlabe(String deptlabe) {
        this.deptlabe = deptlabe;
    }

    /**
     * Returns the live list, so changes a caller makes alter this object.
     */
    public List<String> getThisyearmonths() {
        return thisyearmonths;
    }

    /**
     * Appends in the given order and keeps duplicates; a null argument throws
     * NullPointerException.
     */
    public void addThisyearmonths(List<String> months) {
        thisyearmonths.addAll(months);
    }

    public List<String> getLastyearmonths() {
        return lastyearmonths;
    }

    public void addLastyearmonths(List<String> months) {
        lastyearmonths.addAll(months);
    }

    /**
     * Returns the live list, which is the only way to add entries since the class has no adder.
     */
    public List<MonthQuota> getBalanceList() {
        return balanceList;
    }

    /**
     * 一个期间的可报余额：期间为 yyyyMM（季度取首月）。按余额拆分分录时记下本期分到的金额（amount），
     * 余额随之扣减，扣过额度的期间标记为已扣减（deducted）
     */
    public static class MonthQuota {

        private final String month;
        private BigDecimal balance;
        /**
         * Starts at zero, so a period that no allocation touched reports nothing allocated.
         */
        private BigDecimal amount = BigDecimal.ZERO;
        /**
         * Stays false until setDeducted(true) is called.
         */
        private boolean deducted;

        public MonthQuota(String month, BigDecimal balance) {
            this.month = month;
            this.balance = balance;
        }

        public String getMonth() {
            return month;
        }

        public BigDecimal getBalance() {
            return balance;
        }

        /**
         * Replaces the balance rather than subtracting from it, so the caller passes the already
         * reduced value, e.g. 300 minus an allocation of 120 gives 180.
         */
        public void setBalance(BigDecimal balance) {
            this.balance = balance;
        }

        public BigDecimal getAmount() {
            return amount;
        }

        /**
         * Replaces the allocated amount; repeated calls do not add up.
         */
        public void setAmount(BigDecimal amount) {
            this.amount = amount;
        }

        public boolean isDeducted() {
            return deducted;
        }

        public void setDeducted(boolean deducted) {
            this.deducted = deducted;
        }
    }
}
