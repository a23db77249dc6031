/*
 * Answers whether any of the given source bills has a downstream bill of one target type that is
 * not discarded. It gets the target ids from the tracker, then runs a single existence query on
 * the target entity.
 */
package kd.fi.er.business.utils;

import java.util.HashSet;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * 单据下推（关联生成）关系的查询
 */
public class BotpDrawServiceUtil {

    /** 单据状态：已废弃 */
    private static final String BILL_STATUS_DISCARD = "H";

    private BotpDrawServiceUtil() {
    }

    /**
     * 源单中是否有单据已关联生成了目标单据（已废弃的目标单据不算）
     *
     * @param billIdNoMap  源单id -> 单据编号
     * @param srcEntity    源单标识
     * @param targetEntity 目标单据标识
     */
    public static boolean existDownBill(Map<Long, String> billIdNoMap, String srcEntity, String targetEntity) {
        // A null or empty map returns false without calling the tracker.
        if (billIdNoMap == null || billIdNoMap.isEmpty()) {
            return false;
        }
        Map<String, HashSet<Long>> targets = BFTrackerServiceHelper.findTargetBills(srcEntity,
                billIdNoMap.keySet().toArray(new Long[0]));
        // The tracker groups targets by target entity key. Targets of other entity types are
        // ignored.
        HashSet<Long> targetIds = targets.get(targetEntity);
        if (targetIds == null || targetIds.isEmpty()) {
            return false;
        }
        // One target outside status H is enough for true. If every linked target is discarded, the
        // result is false.
        return QueryServiceHelper.exists(targetEntity, new QFilter[]{new QFilter("id", "in", targetIds),
                new QFilter("billstatus", "!=", BILL_STATUS_DISCARD)});
    }
}
