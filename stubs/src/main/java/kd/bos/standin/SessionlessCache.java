// Stand-in helper (no platform class): a region of the distributed cache behind CacheFactory.getDistributeSessionlessCache — String values shared by every page and thread of the platform.
package kd.bos.standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.DistributeSessionlessCache;

public final class SessionlessCache implements DistributeSessionlessCache {
    private static final Map<String, SessionlessCache> REGIONS = new ConcurrentHashMap<>();

    private final Map<String, String> values = new ConcurrentHashMap<>();

    private SessionlessCache() {
    }

    /** The region of that name (one per name, made when first asked for). */
    public static SessionlessCache region(String name) {
        return REGIONS.computeIfAbsent(name, k -> new SessionlessCache());
    }

    /** Empties every region (a fresh platform). */
    static void clearAll() {
        REGIONS.values().forEach(region -> region.values.clear());
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }
}
