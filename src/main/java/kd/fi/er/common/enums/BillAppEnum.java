/*
 * Pairs each expense bill entity with the key of the application it belongs to; all ten listed
 * bills share one application key. getAppKeyByEntityId scans the constants in declaration order
 * and returns the first match.
 */
package kd.fi.er.common.enums;

/**
 * 费用单据所属的应用：打开单据、下推单据时按应用校验权限与许可
 */
public enum BillAppEnum {

    DAILYAPPLY("er_dailyapplybill", "er"),
    DAILYLOAN("er_dailyloanbill", "er"),
    DAILYREIMBURSE("er_dailyreimbursebill", "er"),
    TRIPREQ("er_tripreqbill", "er"),
    TRIPREIMBURSE("er_tripreimbursebill", "er"),
    PUBLICREIMBURSE("er_publicreimbursebill", "er"),
    PREPAY("er_prepaybill", "er"),
    REPAYMENT("er_repaymentbill", "er"),
    CONTRACT("er_contractbill", "er"),
    APPLYPROJECT("er_applyprojectbill", "er");

    private final String entityId;
    private final String appKey;

    BillAppEnum(String entityId, String appKey) {
        this.entityId = entityId;
        this.appKey = appKey;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getAppKey() {
        return appKey;
    }

    /**
     * 单据所属应用的标识；不在枚举中的单据为 null
     */
    public static String getAppKeyByEntityId(String entityId) {
        // A linear scan; equals is called on the constant's own id, so a null argument matches
        // nothing and returns null rather than throwing.
        for (BillAppEnum app : values()) {
            if (app.entityId.equals(entityId)) {
                return app.appKey;
            }
        }
        return null;
    }
}
