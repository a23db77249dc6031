/*
 * Immutable value holder: all four fields are final and set once by the constructor.
 */
package kd.fi.er.business.tripstd.model;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 差旅报销按人员分组校验差旅标准时的一个子项：公司、消费标准类型（费用项目）、
 * 分组的报销金额合计与每人每天的标准金额
 */
public class TripReimEntryValidateItem {

    /** 公司id */
    private final Long companyId;

    /** 消费标准类型（费用项目） */
    private final DynamicObject tripExpenseItem;

    /** 报销金额 */
    private final BigDecimal reimAmount;

    /** 标准金额（每人每天） */
    private final BigDecimal stdAmount;

    /**
     * Values are stored as given, with no null checks or rounding. reimAmount is a group total
     * while stdAmount is a per person per day rate, so the two differ in unit.
     */
    public TripReimEntryValidateItem(Long companyId, DynamicObject tripExpenseItem, BigDecimal reimAmount,
            BigDecimal stdAmount) {
        this.companyId = companyId;
        this.tripExpenseItem = tripExpenseItem;
        this.reimAmount = reimAmount;
        this.stdAmount = stdAmount;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public DynamicObject getTripExpenseItem() {
        return tripExpenseItem;
    }

    public BigDecimal getReimAmount() {
        return reimAmount;
    }

    public BigDecimal getStdAmount() {
        return stdAmount;
    }
}
