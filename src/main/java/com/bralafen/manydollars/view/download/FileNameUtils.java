/*
 * Derives file names for downloads on disk.
 */
package com.bralafen.manydollars.view.download;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileNameUtils {
    // Without a key the name stays as it is, so local.m3u8 names the files on disk.
    public static String encode(String key, String name) {
        // With a key, the name becomes the MD5 hex of the key followed by the name, so the same
        // key and name always give the same file name.
        return key == null ? name : md5(key + name);
    }

    public static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            // The signum of 1 keeps the number non-negative, and %032x pads it with zeros so the
            // result is always 32 hex digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // The checked exception is rethrown as an unchecked one, so callers of md5 need no
            // catch.
            throw new IllegalStateException(e);
        }
    }
}
