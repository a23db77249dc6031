/* Stand-in for the host platform: a per-thread cache. */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {
    private static final ThreadLocal<Map<Object, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

    public static Object get(Object key) {
        return CACHE.get().get(key);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Object key, Supplier<T> supplier) {
        return (T) CACHE.get().computeIfAbsent(key, k -> supplier.get());
    }

    public static void put(Object key, Object value) {
        CACHE.get().put(key, value);
    }

    public static boolean exists(Object key) {
        return CACHE.get().containsKey(key);
    }

    public static void remove(Object key) {
        CACHE.get().remove(key);
    }

    public static void clear() {
        CACHE.get().clear();
    }
}
