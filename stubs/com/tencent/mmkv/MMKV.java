/*
 * Keeps values in per-id maps for the life of the process. Unlike MMKV, mmkvWithId ignores the
 * mode and needs no earlier initialize call.
 */
package com.tencent.mmkv;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Tencent's MMKV, whose native library cannot load on the JVM. It keeps each id's
 * values in memory for the life of the process, with only the members LogStore calls.
 */
public class MMKV {
    public static final int MULTI_PROCESS_MODE = 2;

    private static final Map<String, MMKV> stores = new HashMap<>();
    private final Map<String, Object> values = new HashMap<>();

    public static synchronized MMKV mmkvWithId(String mmapId, int mode) {
        return stores.computeIfAbsent(mmapId, id -> new MMKV());
    }

    public synchronized boolean containsKey(String key) { return values.containsKey(key); }

    public synchronized boolean encode(String key, long value) { values.put(key, value); return true; }

    public synchronized boolean encode(String key, String value) { values.put(key, value); return true; }

    public synchronized boolean encode(String key, byte[] value) {
        values.put(key, value == null ? null : value.clone());
        return true;
    }

    public synchronized long decodeLong(String key, long defaultValue) {
        Object v = values.get(key);
        return v instanceof Long ? (Long) v : defaultValue;
    }

    public synchronized String decodeString(String key, String defaultValue) {
        Object v = values.get(key);
        return v instanceof String ? (String) v : defaultValue;
    }

    public synchronized byte[] decodeBytes(String key, byte[] defaultValue) {
        Object v = values.get(key);
        return v instanceof byte[] ? ((byte[]) v).clone() : defaultValue;
    }

    public synchronized void removeValueForKey(String key) { values.remove(key); }
}
