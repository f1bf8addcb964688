/*
 * Hashes the text's UTF-8 bytes with MD5 and keeps hex digits 8 to 23 of the 32 that the 16 digest
 * bytes give.
 */
package com.syrafen.jml22;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
    /**
     * The 16-character form of an MD5: the middle 16 of its 32 lower-case hex digits. Returns null
     * when the platform has no MD5.
     */
    public static String md5_16(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // A negative byte prints unsigned, so -1 gives ff and each byte adds exactly two
                // digits.
                hex.append(String.format("%02x", b));
            }
            return hex.substring(8, 24);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
