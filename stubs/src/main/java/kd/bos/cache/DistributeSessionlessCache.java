// Stand-in for the platform's kd.bos.cache.DistributeSessionlessCache: a shared String key/value cache region.
package kd.bos.cache;

public interface DistributeSessionlessCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
