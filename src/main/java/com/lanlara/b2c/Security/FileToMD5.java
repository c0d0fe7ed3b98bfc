/*
 * Streams a file through MD5 in 8 KB chunks and returns the digest as upper-case hex. It gives
 * null instead of throwing when the file is missing, can't be read, or MD5 is unavailable.
 */
package com.lanlara.b2c.Security;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileToMD5 {

    /** Hex MD5 of the file's bytes, or null when the file can't be read. */
    public static String fileToMD5(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            // Sha1Hash.toHex writes lower-case digits, so this result differs in case from
            // sha1Hash output; comparisons against it must use upper case.
            return Sha1Hash.toHex(digest.digest()).toUpperCase();
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }
}
