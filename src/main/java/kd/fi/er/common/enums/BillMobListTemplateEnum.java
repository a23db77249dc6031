/*
 * Gives, for four bill entities, the form key of the list template used to open that bill's list
 * on mobile; getMobListTemplateEntityId returns null for any other entity.
 */
package kd.fi.er.common.enums;

/**
 * 移动端打开单据列表时使用的列表模板（表单标识）
 */
public enum BillMobListTemplateEnum {

    DAILYREIMBURSE("er_dailyreimbursebill", "er_dailyreimbursebill_moblist"),
    TRIPREIMBURSE("er_tripreimbursebill", "er_tripreimbursebill_moblist"),
    TRIPREQ("er_tripreqbill", "er_tripreqbill_moblist"),
    DAILYLOAN("er_dailyloanbill", "er_dailyloanbill_moblist");

    private final String entityId;
    private final String mobListTemplateEntityId;

    BillMobListTemplateEnum(String entityId, String mobListTemplateEntityId) {
        this.entityId = entityId;
        this.mobListTemplateEntityId = mobListTemplateEntityId;
    }

    public String getEntityId() {
        return entityId;
    }

    /**
     * 单据的移动端列表模板；不在枚举中的单据为 null
     */
    public static String getMobListTemplateEntityId(String entityId) {
        // Compares from the constant's side, so a null entity id returns null instead of throwing;
        // the first matching constant wins.
        for (BillMobListTemplateEnum template : values()) {
            if (template.entityId.equals(entityId)) {
                return template.mobListTemplateEntityId;
            }
        }
        return null;
    }
}
