/* Stand-in for the host platform: application caches, in-process maps that honour a timeout. */
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache {
    private static final Map<String, IAppCache> CACHES = new ConcurrentHashMap<>();

    public static IAppCache get(String appId) {
        return CACHES.computeIfAbsent(appId, k -> new MapCache());
    }

    public static void clear() {
        CACHES.clear();
    }

    private static final class MapCache implements IAppCache {
        private final Map<String, Object[]> values = new ConcurrentHashMap<>();

        @SuppressWarnings("unchecked")
        public <T> T get(String key, Class<T> type) {
            Object[] v = values.get(key);
            if (v == null) {
                return null;
            }
            if (v[1] != null && System.currentTimeMillis() > (Long) v[1]) {
                values.remove(key);
                return null;
            }
            if (type == String.class && (v[0] instanceof Number || v[0] instanceof Boolean)) {
                // The host keeps cached values as text: a number put in is read back as its text.
                return (T) String.valueOf(v[0]);
            }
            return (T) v[0];
        }

        public void put(String key, Object value) {
            values.put(key, new Object[]{value, null});
        }

        public void put(String key, Object value, int timeoutSeconds) {
            values.put(key, new Object[]{value, System.currentTimeMillis() + timeoutSeconds * 1000L});
        }

        public void remove(String key) {
            values.remove(key);
        }
    }
}
