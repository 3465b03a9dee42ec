/*
 * Encrypts and decrypts text with AES in CBC mode, using one key and IV pair loaded once from
 * LCMScrtConf into a shared instance; the static decrypt takes any pair. Each call builds its own
 * Cipher, so no cipher state is shared between calls.
 */
package com.sydelix.lcm.base.utils;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding over UTF-8 text, ciphertext as Base64 (no line breaks). The key and IV are
 * 16-character texts whose UTF-8 bytes are used as they are (AES-128). The instance uses the pair
 * from LCMScrtConf.
 */
public class AESOperator {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private static AESOperator mInstance;

    private final String mKey;
    private final String mIv;

    private AESOperator(String key, String iv) {
        mKey = key;
        mIv = iv;
    }

    /**
     * Throws IllegalStateException when the key resource is missing.
     */
    public static synchronized AESOperator getInstance(Context context) {
        // The pair is read only on the first call; later calls return the cached instance whatever
        // context they pass.
        if (mInstance == null) {
            String[] pair = LCMScrtConf.loadSerUrlKey(context.getApplicationContext());
            if (pair == null) {
                throw new IllegalStateException("AES key pair not configured");
            }
            mInstance = new AESOperator(pair[0], pair[1]);
        }
        return mInstance;
    }

    public String encrypt(String text) throws Exception {
        return encrypt(text, mKey, mIv);
    }

    public String decrypt(String cipherText) throws Exception {
        return decrypt(cipherText, mKey, mIv);
    }

    public static String decrypt(String cipherText, String key, String iv) throws Exception {
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, key, iv);
        // Base64.DEFAULT decoding also accepts the unwrapped text that encrypt produces.
        byte[] plain = cipher.doFinal(Base64.decode(cipherText, Base64.DEFAULT));
        return new String(plain, StandardCharsets.UTF_8);
    }

    private static String encrypt(String text, String key, String iv) throws Exception {
        Cipher cipher = cipher(Cipher.ENCRYPT_MODE, key, iv);
        return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    private static Cipher cipher(int mode, String key, String iv) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // Cipher.init throws when the key is not 16, 24 or 32 bytes or the IV is not 16 bytes; a
        // 16-character ASCII key gives 16 bytes and so AES-128.
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        return cipher;
    }
}
