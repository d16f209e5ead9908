/*
 * Stand-in for the maker's file-parser library (not published): reading helpers for the
 * big-endian fields of tachograph files (EU Reg. 3821/85 Annex 1B, Appendix 1 data types).
 */
package com.svt.tachosafe.api.core.helper;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public final class Bytes {

    /** TimeReal and other 4-byte unsigned values. */
    public static long u32(ByteBuffer b) {
        return b.getInt() & 0xFFFFFFFFL;
    }

    public static void skip(ByteBuffer b, int n) {
        b.position(b.position() + n);
    }

    /** IA5String of n bytes, padding trimmed. */
    public static String text(ByteBuffer b, int n) {
        byte[] t = new byte[n];
        b.get(t);
        return new String(t, StandardCharsets.ISO_8859_1).trim();
    }

    /** n bytes at p of a cyclic buffer, big-endian. */
    public static long cyclic(byte[] c, int p, int n) {
        long v = 0;
        for (int i = 0; i < n; i++)
            v = v << 8 | c[(p + i) % c.length] & 0xFF;
        return v;
    }
}
