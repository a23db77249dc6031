/* Stand-in for the host platform: the caches, in process. */
package kd.bos.cache;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final TempFileCache tempFileCache = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }

    /** Regions of the distributed cache, by name; each run (store) starts with none. */
    private final java.util.Map<kd.bos.host.MemStore, java.util.Map<String, DistributeSessionlessCache>> regions =
            new java.util.WeakHashMap<>();

    public synchronized DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent(kd.bos.host.MemStore.get(), k -> new java.util.HashMap<>())
                .computeIfAbsent(region, k -> new DistributeSessionlessCache());
    }
}
