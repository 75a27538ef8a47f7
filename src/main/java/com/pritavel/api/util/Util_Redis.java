package com.pritavel.api.util;

import java.util.Set;

import org.apache.commons.lang.StringUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

import weaver.general.BaseBean;

/**
 * The Redis cache behind CacheUtil, on Jedis. The server is the host setting
 * weaverecode.redis_host (and redis_port, 6379 when blank); with no host set there is no cache.
 */
public class Util_Redis {

	private static Util_Redis instance;

	private final JedisPool pool;

	private Util_Redis(String host, int port) {
		pool = new JedisPool(host, port);
	}

	/** The cache, or null when no Redis is set up. */
	public static synchronized Util_Redis getIstance() {
		if (instance == null) {
			BaseBean bean = new BaseBean();
			String host = bean.getPropValue("weaverecode", "redis_host");
			if (StringUtils.isBlank(host)) {
				return null;
			}
			String port = bean.getPropValue("weaverecode", "redis_port");
			instance = new Util_Redis(host.trim(), StringUtils.isBlank(port) ? 6379 : Integer.parseInt(port.trim()));
		}
		return instance;
	}

	public void set(String key, String value, int seconds) {
		try (Jedis jedis = pool.getResource()) {
			jedis.setex(key, seconds, value);
		}
	}

	public void set(byte[] key, byte[] value, int seconds) {
		try (Jedis jedis = pool.getResource()) {
			jedis.setex(key, seconds, value);
		}
	}

	public String get(String key) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.get(key);
		}
	}

	public byte[] get(byte[] key) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.get(key);
		}
	}

	public Set<String> getKeys(String pattern) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.keys(pattern);
		}
	}

	public void del(String key) {
		try (Jedis jedis = pool.getResource()) {
			jedis.del(key);
		}
	}
}
