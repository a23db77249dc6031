/*
 * Narrows a set of trip request ids to the requests that have not yet been pushed into a bill of
 * one target main table. It reads the downstream tracking rows for all requests in one call and
 * keeps only targets whose main table id equals tableId. Unless discarded targets count, it
 * queries the status of those targets and drops the ones in status H. Each request that still has
 * a target is then removed from the result and recorded, with its targets, in the caller's map.
 */
package kd.fi.er.business.utils;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * 由出差申请单自动生成差旅报销单的公共方法
 */
public class AutoCreateTripReimUtils {

    /** 单据状态：已废弃 */
    private static final String BILL_STATUS_DISCARD = "H";

    /**
     * Static helpers only; no instances.
     */
    private AutoCreateTripReimUtils() {
    }

    /**
     * 过滤已下推的申请单：申请单已下推生成目标主表（tableId）的单据时，不再可用
     *
     * @param reqBillIds       申请单id
     * @param tableId          目标单据的主表id
     * @param havePushBillMap  输出：被过滤的申请单id -> 其下推生成的目标单据id
     * @param includeDiscarded 已废弃（状态 H）的目标单据是否也算已下推
     * @param entityId         申请单标识
     * @return 未下推的申请单id
     */
    public static Set<Long> filterHavePush(Set<Long> reqBillIds, Long tableId, Map<Long, Set<Long>> havePushBillMap,
            boolean includeDiscarded, String entityId) {
        // The result is a copy in the caller's iteration order, so the input set itself is left
        // unchanged.
        Set<Long> available = new LinkedHashSet<>(reqBillIds);
        // An empty input returns at once, without calling the tracker or the database.
        if (reqBillIds.isEmpty()) {
            return available;
        }
        Map<Long, List<BFRow>> targetRows = BFTrackerServiceHelper.findDirtTargetBills(entityId,
                reqBillIds.toArray(new Long[0]));
        Map<Long, Set<Long>> pushed = new java.util.HashMap<>();
        Set<Long> targetIds = new HashSet<>();
        for (Map.Entry<Long, List<BFRow>> entry : targetRows.entrySet()) {
            for (BFRow row : entry.getValue()) {
                // Tracking rows that point at any other target table are ignored, so pushes to
                // unrelated bill types do not block a request.
                if (Objects.equals(tableId, row.getId().getMainTableId())) {
                    pushed.computeIfAbsent(entry.getKey(), k -> new LinkedHashSet<>()).add(row.getId().getBillId());
                    targetIds.add(row.getId().getBillId());
                }
            }
        }
        // The status query runs only when discarded targets must be excluded and at least one
        // matching target was found.
        if (!includeDiscarded && !targetIds.isEmpty()) {
            TableDefine table = EntityMetadataCache.loadTableDefine(tableId);
            Set<Long> discarded = new HashSet<>();
            for (DynamicObject bill : QueryServiceHelper.query(table.getEntityNumber(), "id,billstatus",
                    new QFilter[]{new QFilter("id", "in", targetIds)})) {
                if (BILL_STATUS_DISCARD.equals(bill.getString("billstatus"))) {
                    discarded.add(bill.getLong("id"));
                }
            }
            // Removing discarded ids can empty a request's set, and the request then counts as not
            // pushed. Example: request 1 has targets 10 (status H) and 11. Target 10 is removed
            // and 11 remains, so request 1 is filtered out and the map gets 1 -> {11}.
            for (Set<Long> ids : pushed.values()) {
                ids.removeAll(discarded);
            }
        }
        for (Map.Entry<Long, Set<Long>> entry : pushed.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                available.remove(entry.getKey());
                // The map receives the set built here, and it receives entries only for filtered
                // requests. Entries the caller put in before are kept unless the same key is
                // filtered again.
                havePushBillMap.put(entry.getKey(), entry.getValue());
            }
        }
        return available;
    }
}
