/*
 * Encrypts and decrypts text with AES in CBC mode. The constructor turns the key string and the IV
 * string into 16-byte values through SHA-256, once. Each call builds its own Cipher, so one
 * instance can serve several threads. encryptAsBase64 and decryptAsBase64 round-trip only when
 * both sides use the same two strings.
 */
package com.symerel.photomoviecreator_core.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding over Base64 text. The key and the IV are the first 16 bytes of the
 * SHA-256 digest of the given strings, so strings of any length can be used.
 */
public class Crypto {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private final SecretKeySpec mKey;
    private final IvParameterSpec mIv;

    public Crypto(String key, String iv) {
        mKey = new SecretKeySpec(derive(key), "AES");
        mIv = new IvParameterSpec(derive(iv));
    }

    /**
     * Base64-decodes the text (line breaks allowed), decrypts it and returns the UTF-8 text.
     */
    public String decryptAsBase64(String text) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, mKey, mIv);
        // The MIME decoder skips line breaks and other characters outside the Base64 alphabet.
        // Text made with another key or IV usually fails the padding check here with a
        // GeneralSecurityException.
        byte[] plain = cipher.doFinal(Base64.getMimeDecoder().decode(text));
        return new String(plain, StandardCharsets.UTF_8);
    }

    /**
     * Encrypts the UTF-8 bytes of the text and returns them Base64-encoded; the inverse of
     * decryptAsBase64.
     */
    public String encryptAsBase64(String text) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, mKey, mIv);
        // PKCS5 padding always adds 1 to 16 bytes: a 3-byte text becomes one 16-byte block, which
        // is 24 Base64 characters, and a 16-byte text becomes 32 bytes, which is 44 characters.
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(encrypted);
    }

    /**
     * The first 16 bytes of the SHA-256 digest of the UTF-8 bytes of the string.
     */
    private static byte[] derive(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            // A SHA-256 digest is 32 bytes; keeping the first 16 gives an AES-128 key and the
            // 16-byte IV that CBC needs.
            return Arrays.copyOf(digest, 16);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected at run time.
            throw new IllegalStateException(e);
        }
    }
}
