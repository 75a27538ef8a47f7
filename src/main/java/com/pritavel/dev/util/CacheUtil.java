/*
 * Static wrapper around the shared Util_Redis instance for string and byte-array entries, key
 * lookup by pattern and bulk deletion. Every write passes the same fixed expiry. Each method
 * checks the instance for null and catches exceptions, so failures come back as false or null;
 * delCache returns true regardless.
 */
package com.pritavel.dev.util;

import com.pritavel.api.util.Util_Redis;

import java.io.Serializable;
import java.util.Set;

public class CacheUtil implements Serializable {

    /**
     * Expiry passed with every set call; both setCache overloads share it, so changing it changes
     * every entry written here.
     */
    private static final int EXPIRE_TIME = 3600;

    public static final String ecode = "ecode:";

    public static final String ecodeEdesignStatus = ecode + "edesign:status:";

    /**
     * Fetched once at class load and possibly null, which each method checks before use.
     */
    private final static Util_Redis redis = Util_Redis.getIstance();
    public CacheUtil() {
    }

    public static boolean setCache(String key, Object value) {
        try {
            if(redis == null) {
                return false;
            }
            // A null value throws on toString, and the catch turns that into false.
            redis.set(key, value.toString(), EXPIRE_TIME);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean setCache(byte[] key, byte[] value) {
        try {
            if(redis == null) {
                return false;
            }
            redis.set(key, value, EXPIRE_TIME);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static Object getCache(String key) {
        try {
            if(redis == null) {
                return null;
            }
            return redis.get(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static byte[] getCache(byte[] key) {
        try {
            if(redis == null) {
                return null;
            }
            return redis.get(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Set<String> getCaches(String key) {
        try {
            if(redis == null) {
                return null;
            }
            // key is passed through as a pattern, such as the ecode:init:cache:* pattern delCache
            // uses.
            return redis.getKeys(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean delCache() {
        try {
            if (redis != null) {
                // If getCaches returns null the loop throws and the catch absorbs it; true is
                // still returned, so callers cannot tell whether anything was deleted.
                Set<String> keys = getCaches(ecode + "init:cache:*");
                for (String key : keys) {
                    redis.del(key);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
}
