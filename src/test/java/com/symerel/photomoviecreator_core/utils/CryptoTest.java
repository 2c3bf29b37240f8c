/*
 * Encrypts a UTF-8 XML sample with the JDK's AES/CBC/PKCS5Padding. The key and the IV are each the
 * first 16 bytes of the SHA-256 digest of a string. The result is MIME-Base64-encoded, and Crypto
 * built from the same two strings must return the sample.
 */
package com.symerel.photomoviecreator_core.utils;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * Crypto decrypts what AES-CBC encrypted with the key and IV derived from the placeholder strings.
 */
public class CryptoTest {

    private static byte[] derive(String value) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8));
        // 16 bytes give an AES-128 key and the one-block IV that CBC requires; the rest of the
        // 32-byte digest is dropped.
        return Arrays.copyOf(digest, 16);
    }

    @Test
    public void decryptsBase64OfAesCbcWithTheDerivedKey() throws Exception {
        // The accented characters check that the decrypted bytes are read back as UTF-8.
        String text = "<PictMovie id=\"t01\" title=\"Été à Kyōto\">"
                + "<Photo start=\"0\"/></PictMovie>";
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(derive("YOUR_DECRYPT_KEY"), "AES"),
                new IvParameterSpec(derive("YOUR_DECRYPT_IV")));
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        // The MIME encoder breaks the text into lines, as an XML element may hold it.
        String base64 = Base64.getMimeEncoder().encodeToString(encrypted);

        Crypto crypto = new Crypto("YOUR_DECRYPT_KEY", "YOUR_DECRYPT_IV");
        assertEquals(text, crypto.decryptAsBase64(base64));
    }
}
