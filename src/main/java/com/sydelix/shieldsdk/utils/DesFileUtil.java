/*
 * Encrypts or decrypts a whole file with DES/ECB/PKCS5Padding. The source is streamed through a
 * CipherInputStream in 1 KB chunks into the target file. Both methods derive the key the same way
 * from the key string, so a file only decrypts with the string that encrypted it. Exceptions are
 * never thrown to the caller: each one is printed and the method returns. Decryption also deletes
 * the source file once its copy loop finishes.
 */
package com.sydelix.shieldsdk.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesFileUtil {

    /**
     * Names the algorithm for SecretKeyFactory only. The Cipher transformation string repeats it
     * with the mode and padding.
     */
    private static String Algorithm = "DES";
    private static String TAG = "DesFileUtil";

    /**
     * 加密文件
     *
     * @param sourceFile
     * @param targetFile
     * @param key
     */
    public static void encryptFile(String sourceFile, String targetFile, String key) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        CipherInputStream cipherInputStream = null;
        try {
            inputStream = new FileInputStream(sourceFile);
            // Opening the output creates or truncates targetFile before the key is checked. A key
            // that fails below therefore leaves an empty target behind.
            outputStream = new FileOutputStream(targetFile);

            Cipher cipher = null;
            //生成一个可信任的随机数源
            SecureRandom sr = new SecureRandom();

            //从原始密匙数据创建DESKeySpec对象
            DESKeySpec dks = new DESKeySpec(key.getBytes());

            //创建一个密匙工厂，然后用它把DESKeySpec转换成一个SecretKey对象
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(Algorithm);
            // DESKeySpec takes only the first 8 bytes of key.getBytes(), using the platform
            // default charset, and throws if there are fewer. For example, "abcdefgh12" and
            // "abcdefgh" yield the same key.
            SecretKey securekey = keyFactory.generateSecret(dks);

            //初始化，设置为加密模式
            cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            // ECB uses no IV, so the output holds only the padded data. Its length is the input
            // rounded up to the next multiple of 8, with a full extra block when the input is
            // already aligned. For example, 1024 bytes in gives 1032 bytes out.
            cipher.init(Cipher.ENCRYPT_MODE, securekey, sr);

            // Reading through this stream applies the cipher, so the loop receives ciphertext. The
            // final padded block appears only once the source is exhausted.
            cipherInputStream = new CipherInputStream(inputStream, cipher);

            byte buffer[] = new byte[1024];
            int r;
            // The loop ends when read returns -1 at end of stream.
            while ((r = cipherInputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, r);
            }

            outputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Each stream is closed in its own try, so one failing close does not skip the others.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (cipherInputStream != null) {
                try {
                    cipherInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 解密文件，成功後刪除來源文件
     *
     * @param sourceFile
     * @param targetFile
     * @param key
     */
    public static void decryptFile(String sourceFile, String targetFile, String key) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        CipherInputStream cipherInputStream = null;
        try {
            inputStream = new FileInputStream(sourceFile);
            outputStream = new FileOutputStream(targetFile);

            Cipher cipher = null;
            //生成一个可信任的随机数源
            SecureRandom sr = new SecureRandom();

            //从原始密匙数据创建DESKeySpec对象
            DESKeySpec dks = new DESKeySpec(key.getBytes());

            //创建一个密匙工厂，然后用它把DESKeySpec转换成一个SecretKey对象
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(Algorithm);
            SecretKey securekey = keyFactory.generateSecret(dks);

            //初始化，设置为解密模式
            cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            // Key and transformation must match encryptFile for the plaintext to come back.
            cipher.init(Cipher.DECRYPT_MODE, securekey, sr);

            // Reads here yield plaintext, and the padding is stripped from the last block.
            cipherInputStream = new CipherInputStream(inputStream, cipher);

            byte buffer[] = new byte[1024];
            int r;
            while ((r = cipherInputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, r);
            }
            // Reached only if the whole copy loop ran without an exception, so a failed decryption
            // keeps the encrypted source. The result of delete is ignored.
            File oldFile = new File(sourceFile);
            if (oldFile.exists()) {
                oldFile.delete();
            }

            outputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (cipherInputStream != null) {
                try {
                    cipherInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
