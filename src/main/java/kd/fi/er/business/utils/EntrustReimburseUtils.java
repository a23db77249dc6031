/*
 * Builds the set of people a trustee may fill a given bill for. The set is the trustee plus the
 * consignor of each enabled entrustment whose bill type list is blank or names the bill.
 */
package kd.fi.er.business.utils;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 委托报销：委托人（consignor）委托受托人（trustee）代为填写单据。委托关系（er_entrustreimburse）已启用（enable 为 1），
 * 单据类型（billtype，逗号分隔的单据标识）为空时适用所有单据
 */
public class EntrustReimburseUtils {

    private static final String ENTRUST = "er_entrustreimburse";

    private EntrustReimburseUtils() {
    }

    /**
     * 人员可代为填写该单据的人员：本人加上委托本人填写该单据的委托人
     *
     * @param userId   人员（受托人）
     * @param entityId 单据标识
     */
    public static Set<Long> addConsignor(Long userId, String entityId) {
        // A set, so a consignor who appears in several matching entrustments is counted once.
        Set<Long> userIds = new HashSet<>();
        userIds.add(userId);
        for (DynamicObject entrust : QueryServiceHelper.query(ENTRUST, "consignor,billtype", new QFilter[]{
                new QFilter("trustee", "=", userId), new QFilter("enable", "=", "1")})) {
            String billTypes = entrust.getString("billtype");
            // Wrapping the list in commas and removing spaces makes the match whole-key only.
            // Example: "er_dailyreimbursebill, er_tripreqbill" becomes
            // ",er_dailyreimbursebill,er_tripreqbill,", which matches "er_tripreqbill" but not
            // "er_tripreq".
            if (billTypes == null || billTypes.trim().isEmpty() || ("," + billTypes.replace(" ", "") + ",")
                    .contains("," + entityId + ",")) {
                userIds.add(entrust.getLong("consignor"));
            }
        }
        return userIds;
    }
}
