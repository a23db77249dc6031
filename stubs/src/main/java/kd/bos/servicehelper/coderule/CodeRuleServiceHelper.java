/*
 * Stand-in for the host platform: bill-number rules. No rules are configured here, so a number is
 * the entity number and a running count per entity within the store, e.g. er_billingpool-000001.
 */
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.MemStore;

public class CodeRuleServiceHelper {
    private static final Map<MemStore, Map<String, Integer>> COUNTS = new WeakHashMap<>();

    public static synchronized String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        Map<String, Integer> counts = COUNTS.computeIfAbsent(MemStore.get(), k -> new HashMap<>());
        int next = counts.merge(entityNumber.toLowerCase(), 1, Integer::sum);
        return String.format("%s-%06d", entityNumber, next);
    }
}
