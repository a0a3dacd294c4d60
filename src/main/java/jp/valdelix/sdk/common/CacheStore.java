/*
 * Keeps values and their expiry times in two maps under the same key, both guarded by the class
 * lock that every method takes. Expired entries are removed only when get meets them.
 */
package jp.valdelix.sdk.common;

import java.util.HashMap;
import java.util.Map;

/**
 * In-memory cache for the life of the process. An entry put with a time to live is gone once it
 * has expired.
 */
public class CacheStore {
    private static final Map<String, Object> values = new HashMap<String, Object>();
    /**
     * Expiry times in epoch milliseconds, present only for keys put with a time to live.
     */
    private static final Map<String, Long> expiries = new HashMap<String, Long>();

    public static synchronized Object get(String key) {
        Long expiry = expiries.get(key);
        // An entry is expired once its time is at or before now, so a time to live of 0 is gone on
        // the next read. Keys without an expiry stay until removed or cleared.
        if (expiry != null && expiry.longValue() <= System.currentTimeMillis()) {
            remove(key);
        }
        return values.get(key);
    }

    public static synchronized void put(String key, Object value) {
        values.put(key, value);
        // A plain put drops any earlier expiry, so the key no longer expires.
        expiries.remove(key);
    }

    public static synchronized void put(String key, Object value, long ttlSeconds) {
        values.put(key, value);
        // Example: ttlSeconds 60 stores now + 60000 ms.
        expiries.put(key, Long.valueOf(System.currentTimeMillis() + ttlSeconds * 1000));
    }

    public static synchronized void remove(String key) {
        values.remove(key);
        expiries.remove(key);
    }

    public static synchronized void clear() {
        values.clear();
        expiries.clear();
    }
}
