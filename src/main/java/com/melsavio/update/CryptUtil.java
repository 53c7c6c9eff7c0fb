/*
 * Static helpers for the update server's messages. encrypt and decrypt share one key derivation
 * and one IV layout, so data must be decrypted with the same secret and transformation string it
 * was encrypted with. sign stands apart from both: it keys its HMAC with the raw secret bytes, not
 * with their MD5.
 */
package com.melsavio.update;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The update server's scheme.
 * <ul>
 * <li>The AES key is the MD5 of the secret's UTF-8 bytes. encrypt writes a random 16-byte IV
 * before the ciphertext, and decrypt reads it from there.</li>
 * <li>sign is the lowercase hex HMAC-SHA256, keyed with the secret, of the params sorted by name
 * as name=value joined by '&amp;', followed by the body bytes.</li>
 * </ul>
 */
public class CryptUtil {

    public static byte[] encrypt(byte[] data, String secret, String transformation)
            throws GeneralSecurityException {
        // A fresh random IV on every call means encrypting the same data twice gives different
        // bytes; 16 is the AES block size that a CBC IV must match.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.ENCRYPT_MODE, key(secret), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(data);
        // copyOf pads the IV with zeros up to the full length, and the ciphertext then overwrites
        // those zeros; for 10 bytes of data under PKCS5 padding the result is 16 + 16 = 32 bytes.
        byte[] res = Arrays.copyOf(iv, iv.length + encrypted.length);
        System.arraycopy(encrypted, 0, res, iv.length, encrypted.length);
        return res;
    }

    public static byte[] decrypt(byte[] data, String secret, String transformation)
            throws GeneralSecurityException {
        // Input shorter than one IV cannot be split, so it fails before any cipher work.
        if (data.length < 16) {
            throw new GeneralSecurityException("no IV");
        }
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.DECRYPT_MODE, key(secret), new IvParameterSpec(data, 0, 16));
        return cipher.doFinal(data, 16, data.length - 16);
    }

    public static String sign(Map<String, String> params, String secret, byte[] body)
            throws GeneralSecurityException {
        StringBuilder sb = new StringBuilder();
        // The TreeMap copy orders entries by String natural order, which puts uppercase before
        // lowercase; {b=2, a=1} becomes "a=1&b=2", and a null value is written as "null".
        for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        mac.update(sb.toString().getBytes(StandardCharsets.UTF_8));
        // BigInteger with signum 1 reads the 32-byte MAC as unsigned, and %064x restores any
        // leading zeros, so the result is always 64 hex digits.
        return String.format("%064x", new BigInteger(1, mac.doFinal(body)));
    }

    private static SecretKeySpec key(String secret) throws GeneralSecurityException {
        // MD5 always gives 16 bytes, so the AES key is 128 bits whatever the secret's length.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(secret.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(md5, "AES");
    }
}
