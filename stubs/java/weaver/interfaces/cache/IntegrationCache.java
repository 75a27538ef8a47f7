/* Stand-in for the host platform's integration cache. */
package weaver.interfaces.cache;

public interface IntegrationCache {

	void addCache(String key, Object value);

	Object getCacheByKey(String key);
}
