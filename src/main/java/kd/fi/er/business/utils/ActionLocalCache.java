package kd.fi.er.business.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.cache.ThreadCache;

/**
 * 单次操作（一次请求调用）内的本地缓存。
 * <p>
 * 缓存按“分区（region）+ 键”存放：调用方以自己类名开头的常量作分区，键在分区内区分条目，
 * 不同分区的同名键互不影响。实例挂在平台的 ThreadCache 上，随当前请求的线程缓存一起创建和清空，
 * 所以只在同一次操作里复用；跨请求复用线程时，调用方再把 traceId 拼进键里区分。
 * <p>
 * 取值时只有未命中才调用加载函数；加载结果为 null 时不缓存，下次再取会重新加载。
 */
public class ActionLocalCache {

    /** 当前操作的缓存实例在 ThreadCache 中的键 */
    private static final String THREAD_CACHE_KEY = ActionLocalCache.class.getName();

    /** 分区 -> (键 -> 值) */
    private final Map<String, Map<Object, Object>> regions = new HashMap<>();

    private ActionLocalCache() {
    }

    /**
     * 取当前操作的缓存，首次使用时创建。
     */
    public static ActionLocalCache get() {
        return ThreadCache.get(THREAD_CACHE_KEY, ActionLocalCache::new);
    }

    /**
     * 取分区 region 中键 key 的值；未命中时调用 loader 加载，结果非 null 时放入缓存。
     *
     * @param region 分区名
     * @param key    分区内的键
     * @param loader 未命中时的加载函数
     * @return 缓存值或加载结果
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String region, Object key, Supplier<T> loader) {
        Map<Object, Object> entries = regions.get(region);
        if (entries != null && entries.containsKey(key)) {
            return (T) entries.get(key);
        }
        // 加载函数可能再次读取本缓存，所以先加载、后放入，不在遍历或 compute 中调用
        T value = loader.get();
        if (value != null) {
            regions.computeIfAbsent(region, r -> new HashMap<>()).put(key, value);
        }
        return value;
    }
}
