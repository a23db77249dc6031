/*
 * Stand-in for the host platform: the tracker of bills pushed from one another (BOTP links). A
 * link is a row of the store's "botp_billtracker" entity: sentity / sbillid (source bill) and
 * tentity / tbillid (target bill), seeded by the run's data.
 */
package kd.bos.servicehelper.botp;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.MemStore;
import kd.bos.host.Paths;

public class BFTrackerServiceHelper {

    /** The link rows' entity. */
    public static final String TRACKER = "botp_billtracker";

    /** The bills pushed from the given source bills: target entity -> target bill ids. */
    public static Map<String, HashSet<Long>> findTargetBills(String sourceEntity, Long[] sourceIds) {
        Map<String, HashSet<Long>> targets = new LinkedHashMap<>();
        if (sourceIds == null) {
            return targets;
        }
        for (DynamicObject link : MemStore.get().rows(TRACKER)) {
            if (!sourceEntity.equalsIgnoreCase(link.getString("sentity"))) {
                continue;
            }
            boolean linked = Arrays.stream(sourceIds).anyMatch(id -> Paths.equal(id, link.get("sbillid")));
            if (linked) {
                targets.computeIfAbsent(link.getString("tentity"), k -> new HashSet<>()).add(link.getLong("tbillid"));
            }
        }
        return targets;
    }

    /**
     * The bills pushed directly from the given source bills: source bill id -> the linked target
     * bills (their main table and bill id).
     */
    public static Map<Long, java.util.List<kd.bos.entity.botp.runtime.BFRow>> findDirtTargetBills(String sourceEntity,
            Long[] sourceIds) {
        Map<Long, java.util.List<kd.bos.entity.botp.runtime.BFRow>> targets = new LinkedHashMap<>();
        if (sourceIds == null) {
            return targets;
        }
        for (DynamicObject link : MemStore.get().rows(TRACKER)) {
            if (!sourceEntity.equalsIgnoreCase(link.getString("sentity"))) {
                continue;
            }
            for (Long id : sourceIds) {
                if (Paths.equal(id, link.get("sbillid"))) {
                    Long tableId = kd.bos.entity.EntityMetadataCache.loadMainTableDefine(link.getString("tentity"))
                            .getTableId();
                    targets.computeIfAbsent(id, k -> new java.util.ArrayList<>()).add(new kd.bos.entity.botp.runtime.BFRow(
                            new kd.bos.entity.botp.runtime.BFRowId(tableId, link.getLong("tbillid"))));
                }
            }
        }
        return targets;
    }

    /** The bills the given target bills were pushed from: source entity -> source bill ids. */
    public static Map<String, HashSet<Long>> findSourceBills(String targetEntity, Long[] targetIds) {
        Map<String, HashSet<Long>> sources = new LinkedHashMap<>();
        if (targetIds == null) {
            return sources;
        }
        for (DynamicObject link : MemStore.get().rows(TRACKER)) {
            if (!targetEntity.equalsIgnoreCase(link.getString("tentity"))) {
                continue;
            }
            boolean linked = Arrays.stream(targetIds).anyMatch(id -> Paths.equal(id, link.get("tbillid")));
            if (linked) {
                sources.computeIfAbsent(link.getString("sentity"), k -> new HashSet<>()).add(link.getLong("sbillid"));
            }
        }
        return sources;
    }
}
