/*
 * Bundles the four inputs needed to choose the cost-bearing company after a cost department
 * change. All fields are final and set only in the constructor. fromCostDept is a Boolean object
 * that may be null, and unboxing a null would throw NullPointerException.
 */
package kd.fi.er.business.bean;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 费用承担部门变更时取费用承担公司的参数：变更是否来自费用承担部门、新的费用承担部门、当前的费用承担公司与单据的公司
 */
public class CostDeptF7ChangePram {

    /** 变更来自费用承担部门（是时费用承担公司随部门的核算组织） */
    private final Boolean fromCostDept;
    /** 费用承担部门 */
    private final DynamicObject costDept;
    /** 当前的费用承担公司 */
    private final DynamicObject costCompany;
    /** 单据的公司 */
    private final DynamicObject company;

    public CostDeptF7ChangePram(Boolean fromCostDept, DynamicObject costDept, DynamicObject costCompany,
            DynamicObject company) {
        this.fromCostDept = fromCostDept;
        this.costDept = costDept;
        this.costCompany = costCompany;
        this.company = company;
    }

    public Boolean getFromCostDept() {
        return fromCostDept;
    }

    public DynamicObject getCostDept() {
        return costDept;
    }

    public DynamicObject getCostCompany() {
        return costCompany;
    }

    public DynamicObject getCompany() {
        return company;
    }
}
