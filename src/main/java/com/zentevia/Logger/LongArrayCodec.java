/*
 * Converts long arrays to and from byte arrays, with eight little-endian bytes per value, so they
 * can be stored as one byte blob.
 */
package com.zentevia.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Encode/Decode long[] <-> byte[] (Little Endian, 8 byte/long). */
public final class LongArrayCodec {
    private LongArrayCodec() {}

    public static byte[] toBytes(long[] values) {
        if (values == null) return null;
        // Example: {1} encodes to eight bytes, 01 followed by seven 00s.
        ByteBuffer bb = ByteBuffer.allocate(values.length * 8).order(ByteOrder.LITTLE_ENDIAN);
        for (long v : values) bb.putLong(v);
        return bb.array();
    }

    public static long[] fromBytes(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return new long[0];
        // A length not divisible by eight cannot hold whole longs, so it decodes to an empty
        // array.
        if (bytes.length % 8 != 0) return new long[0]; // dữ liệu lỗi
        ByteBuffer bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        int n = bytes.length / 8;
        long[] out = new long[n];
        for (int i = 0; i < n; i++) out[i] = bb.getLong();
        return out;
    }
}
