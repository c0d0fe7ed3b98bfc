/*
 * Hashes text with SHA-1 over its UTF-8 bytes and renders digests as lower-case hex; toHex is
 * package-visible so FileToMD5 reuses it.
 */
package com.lanlara.b2c.Security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha1Hash {

    /** Lower-case hex SHA-1 of the UTF-8 bytes of the text. */
    public static String sha1Hash(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            return toHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has to provide SHA-1, so this case is treated as impossible and
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xff turns a negative byte such as -1 into 255, so it prints as "ff"
            // and not as a sign-extended value. Each byte gives exactly two digits.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
