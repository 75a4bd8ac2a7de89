/*
 * Creates one distributed sessionless cache named "BdAdmin" with a DistributeCacheHAPolicy(true,
 * true) when the class loads, and returns that same instance to every caller.
 */
package kd.bd.assistant.helper;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * 获取缓存帮助类
 */
public class CacheHelper {

	private static DistributeSessionlessCache distributeCache = null;
	static {
		distributeCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(
				"BdAdmin", new DistributeCacheHAPolicy(true, true));
	}

	public static DistributeSessionlessCache getBdAdminCache() {
		return distributeCache;
	}
}
