/* Stand-in for the host platform: a distributed cache region, here an in-process map that honours timeouts. */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class DistributeSessionlessCache {
    private final Map<String, Object[]> values = new ConcurrentHashMap<>();

    public boolean contains(String key) {
        Object[] v = values.get(key);
        if (v != null && System.currentTimeMillis() > (Long) v[1]) {
            values.remove(key);
            return false;
        }
        return v != null;
    }

    public void put(String key, String value, int timeout, TimeUnit unit) {
        values.put(key, new Object[]{value, System.currentTimeMillis() + unit.toMillis(timeout)});
    }
}
