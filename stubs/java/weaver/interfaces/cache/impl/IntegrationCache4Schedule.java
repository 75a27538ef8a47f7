/* Stand-in for the host platform's cache of scheduled jobs: one map for the whole process, keyed by point id. */
package weaver.interfaces.cache.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import weaver.interfaces.cache.IntegrationCache;

public class IntegrationCache4Schedule implements IntegrationCache {

	private static final Map<String, Object> JOBS = Collections.synchronizedMap(new HashMap<String, Object>());

	public void addCache(String key, Object value) {
		JOBS.put(key, value);
	}

	public Object getCacheByKey(String key) {
		return JOBS.get(key);
	}
}
