package com.zentevia.Logger;

import com.tencent.mmkv.MMKV;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

/**
 * Log lines live in MMKV under "log_<id>"; "log_ids_bytes" lists the live ids oldest first. Every
 * kv access happens under lock.
 */
public final class LogStore {
    private static final int DEFAULT_MAX_LOGS = 2000;
    private static final String KEY_NEXT_ID = "next_id";
    private static final String KEY_IDS_BYTES = "log_ids_bytes";
    private static final String KEY_LOG_PREFIX = "log_";

    private static final SimpleDateFormat TS =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    private static final ReentrantLock lock = new ReentrantLock();
    private static volatile MMKV kv;
    private static volatile int maxLogs = DEFAULT_MAX_LOGS; // mặc định

    private LogStore() {}

    /** Khởi tạo store "LogStore" (gọi sau MMKV.initialize). */
    public static void init() {
        if (kv != null) return;
        lock.lock();
        try {
            if (kv == null) {
                kv = MMKV.mmkvWithId("LogStore", MMKV.MULTI_PROCESS_MODE);
                // Seeded only when absent, so existing logs and the id counter survive a restart.
                if (!kv.containsKey(KEY_NEXT_ID)) {
                    kv.encode(KEY_NEXT_ID, 1L);
                }
                if (!kv.containsKey(KEY_IDS_BYTES)) {
                    kv.encode(KEY_IDS_BYTES, LongArrayCodec.toBytes(new long[0]));
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /** Đặt giới hạn số log giữ lại (>= 10). Tự động cắt khi vượt. */
    public static void setMaxLogs(int limit) {
        // Values below 10 are raised to 10, e.g. setMaxLogs(5) keeps 10 logs. Requires init() to
        // have run.
        maxLogs = Math.max(10, limit);
        trimIfNeeded();
    }

    /** Ghi log theo mức Debug/Info/Warn/Error. */
    public static void d(String tag, String message) { log("D", tag, message); }
    public static void i(String tag, String message) { log("I", tag, message); }
    public static void w(String tag, String message) { log("W", tag, message); }
    public static void e(String tag, String message) { log("E", tag, message); }

    /** Log với TAG và level tùy ý. */
    public static void log(String level, String tag, String message) {
        ensureInit();
        final String time;
        // SimpleDateFormat is not thread-safe, so concurrent callers take turns on TS.
        synchronized (TS) { time = TS.format(new Date()); }
        // A null or blank tag becomes "NO_TAG"; level must not be null. A null message is written
        // as "null".
        final String safeTag = tag == null || tag.trim().isEmpty() ? "NO_TAG" : tag.trim();
        final String line = new StringBuilder()
                .append(time).append(" | ")
                .append(level.toUpperCase(Locale.US)).append(" | ")
                .append(safeTag).append(" | ")
                .append(message)
                .toString();

        lock.lock();
        try {
            // Reading and bumping the counter under the lock gives every entry a distinct,
            // increasing id.
            long nextId = kv.decodeLong(KEY_NEXT_ID, 1L);
            kv.encode(KEY_NEXT_ID, nextId + 1L);

            // Lưu nội dung log theo id
            kv.encode(KEY_LOG_PREFIX + nextId, line);

            // Thêm id vào danh sách ids (giữ thứ tự cũ → mới)
            long[] ids = getIdsUnsafe();
            // The whole id list is rewritten per entry, e.g. 2000 ids is a 16000-byte blob.
            ids = Arrays.copyOf(ids, ids.length + 1);
            ids[ids.length - 1] = nextId;
            setIdsUnsafe(ids);
        } finally {
            lock.unlock();
        }

        // Runs after the lock is released; trimIfNeeded takes the lock itself and removes whatever
        // exceeds maxLogs.
        trimIfNeeded();
    }

    /** Trả danh sách log (từ cũ đến mới) dưới dạng chuỗi "time | LEVEL | TAG | msg". */
    public static List<String> dump() {
        ensureInit();
        lock.lock();
        try {
            long[] ids = getIdsUnsafe();
            ArrayList<String> out = new ArrayList<>(ids.length);
            for (long id : ids) {
                // Ids whose entry is missing are skipped rather than returned as null.
                String s = kv.decodeString(KEY_LOG_PREFIX + id, null);
                if (s != null) out.add(s);
            }
            return out;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Trả toàn bộ log hiện có dưới dạng JSONObject.
     * - Với mỗi log còn được lưu: key KEY_LOG_PREFIX + id → value String
     * - Nếu có lỗi bất ngờ, trả về {}.
     */
    public static JSONObject dumpAsJsonObject() {
        ensureInit();
        lock.lock();
        try {
            long[] ids = getIdsUnsafe();
            JSONObject root = new JSONObject();

            // Duyệt theo thứ tự "cũ → mới" đang lưu trong KEY_IDS_BYTES
            for (long id : ids) {
                String valueKey = KEY_LOG_PREFIX + id;
                String value = kv.decodeString(valueKey, null);
                if (value != null) {
                    // Keys keep the stored form, e.g. id 42 becomes "log_42".
                    root.put(valueKey, value);
                }
            }

            return root;
        } catch (Exception e) {
            return new JSONObject();
        } finally {
            lock.unlock();
        }
    }

    /** Trả log dưới dạng 1 chuỗi, ngăn bằng newline. */
    public static String dumpAsText() {
        List<String> list = dump();
        // Sized for about 64 chars per line, minimum 128; the last line gets no trailing newline.
        StringBuilder sb = new StringBuilder(Math.max(128, list.size() * 64));
        for (int i = 0; i < list.size(); i++) {
            sb.append(list.get(i));
            if (i < list.size() - 1) sb.append('\n');
        }
        return sb.toString();
    }

    /** Xóa toàn bộ log + reset id về 1. */
    public static void clear() {
        ensureInit();
        lock.lock();
        try {
            long[] ids = getIdsUnsafe();
            for (long id : ids) {
                kv.removeValueForKey(KEY_LOG_PREFIX + id);
            }
            setIdsUnsafe(new long[0]);
            kv.encode(KEY_NEXT_ID, 1L);
        } finally {
            lock.unlock();
        }
    }

    // ================= Internal helpers =================

    private static void ensureInit() {
        if (kv == null) throw new IllegalStateException("Call LogStore.init(mmkvId) after MMKV.initialize().");
    }

    private static long[] getIdsUnsafe() {
        byte[] bytes = kv.decodeBytes(KEY_IDS_BYTES, null);
        return LongArrayCodec.fromBytes(bytes);
    }

    private static void setIdsUnsafe(long[] ids) {
        byte[] bytes = LongArrayCodec.toBytes(ids);
        kv.encode(KEY_IDS_BYTES, bytes);
    }

    private static void trimIfNeeded() {
        lock.lock();
        try {
            long[] ids = getIdsUnsafe();
            // Ids are appended in increasing order, so the front holds the oldest. E.g. 2003 ids
            // with maxLogs 2000 gives extra 3: ids[0..2] are deleted and the last 2000 kept.
            int extra = ids.length - maxLogs;
            if (extra > 0) {
                // Xóa các id cũ nhất (từ đầu mảng)
                for (int i = 0; i < extra; i++) {
                    kv.removeValueForKey(KEY_LOG_PREFIX + ids[i]);
                }
                long[] kept = Arrays.copyOfRange(ids, extra, ids.length);
                setIdsUnsafe(kept);
            }
        } finally {
            lock.unlock();
        }
    }
}
