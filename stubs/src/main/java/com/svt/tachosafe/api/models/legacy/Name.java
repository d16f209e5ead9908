/*
 * Stand-in for the maker's file-parser library (not published): a Name field of the tachograph
 * data dictionary, a code page byte (ISO/IEC 8859 part) and the text.
 */
package com.svt.tachosafe.api.models.legacy;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class Name {
    private final String name;

    /** Reads len bytes: the code page, then len - 1 bytes of text. */
    public Name(ByteBuffer b, int len) {
        int codePage = b.get() & 0xFF;
        byte[] t = new byte[len - 1];
        b.get(t);
        String s;
        try {
            s = new String(t, "ISO-8859-" + codePage);
        } catch (UnsupportedEncodingException ex) {
            s = new String(t, StandardCharsets.ISO_8859_1);
        }
        name = s.trim();
    }

    public String getName() {
        return name;
    }
}
