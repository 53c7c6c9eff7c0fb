/*
 * Hashes strings to fixed-length lowercase MD5 hex.
 */
package com.melsavio.utils.basic;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {

    /**
     * The MD5 of the string's UTF-8 bytes in lowercase hex.
     */
    public static String getMD5(String s) {
        try {
            // %032x keeps leading zeros, so every result is 32 characters long.
            byte[] md5 = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, md5));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected and is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }
}
