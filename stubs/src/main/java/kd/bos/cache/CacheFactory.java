// Stand-in for the platform's kd.bos.cache.CacheFactory: entry point to the distributed cache regions (kd.bos.standin.SessionlessCache: shared by every page and thread) and the temp file cache.
package kd.bos.cache;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private static final TempFileCache TEMP_FILES = new kd.bos.standin.TempFiles();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return kd.bos.standin.SessionlessCache.region(region);
    }

    public TempFileCache getTempFileCache() {
        return TEMP_FILES;
    }
}
