/*
 * Pairs each kind of line item with the entity that stores it and the field that holds its code,
 * which is number for both kinds; callers read both through the two getters.
 */
package kd.fi.er.common.model.invoice.merge;

/**
 * 发票行项目对应的项目类型：费用项目或差旅项目，各自的基础资料实体和编码字段。
 */
public enum ItemEnum {
    /** 费用项目 */
    EXPENSE_ITEM("er_expenseitemedit", "number"),
    /** 差旅项目 */
    TRIP_ITEM("er_tripexpenseitem", "number");

    private final String entityName;
    private final String numberName;

    ItemEnum(String entityName, String numberName) {
        this.entityName = entityName;
        this.numberName = numberName;
    }

    /** 项目的基础资料实体标识 */
    public String getEntityName() {
        return entityName;
    }

    /** 项目编码字段 */
    public String getNumberName() {
        return numberName;
    }
}
