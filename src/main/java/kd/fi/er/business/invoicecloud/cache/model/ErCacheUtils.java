/*
 * Keeps values in the er application cache under keys prefixed by a region, each entry expiring
 * after an hour. get also filters by type, and put with null removes the key.
 */
package kd.fi.er.business.invoicecloud.cache.model;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

/**
 * 费用模块的分区缓存：按分区（region）+ 键存取，底层为费用应用（er）的应用缓存。
 * 同一个键在不同分区下互不影响；缓存值有失效时间，过期后按未命中处理，由调用方重新加载。
 */
public class ErCacheUtils {

    /** 费用应用的缓存标识，与 ErCommonUtils 使用的应用缓存相同 */
    private static final String APP_ID = "er";

    /** 缓存失效时间（秒）：1 小时 */
    private static final int TIMEOUT_SECONDS = 3600;

    private static IAppCache cache() {
        return AppCache.get(APP_ID);
    }

    private static String cacheKey(String region, String key) {
        // Example: region "cfg" with key "100" is stored under "cfg:100".
        return region + ":" + key;
    }

    /**
     * 取分区中的缓存值；未命中、已过期或缓存值不是 type 类型时返回 null。
     */
    public static <T> T get(String region, String key, Class<T> type) {
        Object value = cache().get(cacheKey(region, key), Object.class);
        // A value of another type counts as a miss but stays in the cache until it expires or is
        // overwritten.
        if (value == null || !type.isInstance(value)) {
            return null;
        }
        return type.cast(value);
    }

    /**
     * 放入分区缓存，覆盖原值；value 为 null 时移除该键。
     */
    public static void put(String region, String key, Object value) {
        if (value == null) {
            cache().remove(cacheKey(region, key));
            return;
        }
        // Each put restarts the one-hour timeout for that key.
        cache().put(cacheKey(region, key), value, TIMEOUT_SECONDS);
    }
}
