package kd.fi.er.business.utils;

/**
 * 按单据实体标识判断单据类型；移动端、卡片式等变体的标识以主单据标识开头
 */
public class ErEntityTypeUtils {

    private static boolean is(String entityName, String prefix) {
        return entityName != null && entityName.startsWith(prefix);
    }

    public static boolean isDailyReimburseBill(String entityName) {
        return is(entityName, "er_dailyreimbursebill");
    }

    public static boolean isPublicReimburseBill(String entityName) {
        return is(entityName, "er_publicreimbursebill");
    }

    public static boolean isPrePayBill(String entityName) {
        return is(entityName, "er_prepaybill");
    }

    public static boolean isTripReimburseBill(String entityName) {
        return is(entityName, "er_tripreimburse");
    }

    public static boolean isTripReqBillInter(String entityName) {
        return is(entityName, "er_tripreqbill_inter");
    }
}
