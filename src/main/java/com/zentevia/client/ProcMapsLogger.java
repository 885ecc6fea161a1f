/*
 * Reads the current process's memory map from /proc/self/maps and writes it to logcat under the
 * tag ProcMaps, either in full or only the lines containing a given substring. Lines are gathered
 * into a buffer that is logged and cleared once it reaches 3500 characters, keeping each entry
 * below logcat's per-message size limit, and any remainder is logged at the end. Read errors are
 * logged, not thrown.
 */
package com.zentevia.client;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public final class ProcMapsLogger {
    private static final String TAG = "ProcMaps";

    // Log the whole /proc/self/maps in chunks
    public static void logSelfMaps() {
        // The reader stays null if opening the file fails, which is why the finally block checks
        // it before closing.
        BufferedReader reader = null;
        int totalLines = 0;
        try {
            reader = new BufferedReader(new FileReader("/proc/self/maps"));
            String line;
            StringBuilder chunk = new StringBuilder(3500);
            while ((line = reader.readLine()) != null) {
                chunk.append(line).append('\n');
                totalLines++;
                // Flush once the chunk reaches 3500 chars
                if (chunk.length() >= 3500) {
                    Log.d(TAG, chunk.toString());
                    chunk.setLength(0);
                }
            }
            if (chunk.length() > 0) {
                Log.d(TAG, chunk.toString());
            }
            // totalLines counts every line read, including those already flushed in earlier
            // chunks.
            Log.d(TAG, "Finished /proc/self/maps lines=" + totalLines);
        } catch (IOException e) {
            Log.e(TAG, "Failed to read /proc/self/maps", e);
        } finally {
            if (reader != null) {
                // Close errors are swallowed so they neither hide an earlier logged failure nor
                // turn a finished read into an exception.
                try { reader.close(); } catch (IOException ignore) {}
            }
        }
    }

    // Log only lines that contain the given substring; all lines if it is null or empty
    public static void logSelfMapsFiltered(String contains) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/self/maps"));
            String line;
            StringBuilder chunk = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                // A null or empty filter matches every line, giving the same chunks as logSelfMaps
                // but without the closing line-count message.
                if (contains == null || contains.isEmpty() || line.contains(contains)) {
                    chunk.append(line).append('\n');
                    if (chunk.length() >= 3500) {
                        Log.d(TAG, chunk.toString());
                        chunk.setLength(0);
                    }
                }
            }
            // When no line matched, nothing at all is logged.
            if (chunk.length() > 0) {
                Log.d(TAG, chunk.toString());
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to read /proc/self/maps", e);
        } finally {
            if (reader != null) {
                try { reader.close(); } catch (IOException ignore) {}
            }
        }
    }
}
