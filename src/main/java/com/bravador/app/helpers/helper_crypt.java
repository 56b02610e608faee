package com.bravador.app.helpers;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of values sent to the backend (tag and sensor ids, url hashes). "ctr": AES-128 in
 * CTR mode with the first 16 bytes of SHA-256(key) and a random iv; the text is the URL-safe
 * Base64 of iv and cipher text, without padding. The backend decrypts it with the same key.
 */
public class helper_crypt {
    // The app's own key, known to the backend
    public static final String APP_KEY = "report-app-7c1e9a4f2d";

    public String encrypt(String text, String mode) {
        return encrypt(text, mode, APP_KEY);
    }

    // "" when the mode is unknown or encryption fails
    public String encrypt(String text, String mode, String key) {
        if (!"ctr".equals(mode)) return "";
        try {
            byte[] key_bytes = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest((key == null ? "" : key).getBytes(StandardCharsets.UTF_8)), 16);
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);

            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key_bytes, "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));

            byte[] output = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, output, 0, iv.length);
            System.arraycopy(encrypted, 0, output, iv.length, encrypted.length);
            return Base64.encodeToString(output, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (Exception e) {
            new print_log("crypt", "exception " + e);
            return "";
        }
    }
}
