/*
 * Names the two item kinds an invoice maps to, expense item and trip item. Each has a type key, a
 * bill organization field, a mapping config entity, an item field on that config and an ItemEnum
 * value. Both read the organization from costcompany and differ in the other three strings.
 */
package kd.fi.er.common.model.invoice;

import kd.fi.er.common.model.invoice.merge.ItemEnum;

/**
 * 发票映射的项目类型：费用项目或差旅项目，各自的映射配置实体、配置上的项目字段，以及按单据上哪个组织取可用的配置与项目。
 */
public enum InvoiceMappingItemType {
    /** 费用项目 */
    EXPENSE_ITEM("expenseitem", "costcompany", "er_rel_expitem_purpose", "expenseitem", ItemEnum.EXPENSE_ITEM),
    /** 差旅项目 */
    TRIP_ITEM("tripitem", "costcompany", "er_rel_tripitem_purpose", "tripexpenseitem", ItemEnum.TRIP_ITEM);

    private final String type;
    private final String orgColumn;
    private final String configEntity;
    private final String itemColumn;
    private final ItemEnum itemEnum;

    /**
     * Argument order is type, org field, config entity, item field, then item enum; the four
     * strings share one type, so a swap still compiles.
     */
    InvoiceMappingItemType(String type, String orgColumn, String configEntity, String itemColumn, ItemEnum itemEnum) {
        this.type = type;
        this.orgColumn = orgColumn;
        this.configEntity = configEntity;
        this.itemColumn = itemColumn;
        this.itemEnum = itemEnum;
    }

    /** 类型标识 */
    public String getType() {
        return type;
    }

    /** 单据上取组织的字段：按该组织取映射配置，并过滤组织可用的项目 */
    public String getOrgColumn() {
        return orgColumn;
    }

    /** 映射配置实体 */
    public String getConfigEntity() {
        return configEntity;
    }

    /** 映射配置上的项目字段 */
    public String getItemColumn() {
        return itemColumn;
    }

    /** 映射出的项目类型 */
    public ItemEnum getItemEnum() {
        return itemEnum;
    }
}
