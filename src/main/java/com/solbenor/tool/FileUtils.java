/*
 * Reads a whole asset file into a UTF-8 string by copying the stream into memory 4096 bytes at a
 * time.
 */
package com.solbenor.tool;

import android.content.Context;

import com.sydelix.lcm.base.utils.LCMLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class FileUtils {

    private static final String TAG = "FileUtils";

    /**
     * 读取 assets 下的文本文件（UTF-8），读取失败返回 null。
     */
    public static String readText(Context context, String fileName) {
        // try-with-resources closes the asset stream on both success and failure.
        try (InputStream in = context.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            // read returns -1 only at the end of the stream; a short read just writes fewer bytes.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LCMLog.e(TAG, "读取文件失败: " + fileName + " " + e.getMessage());
            return null;
        }
    }
}
