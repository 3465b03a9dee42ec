package com.galdavan.config;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * 录屏参数：屏幕尺寸与密度（init 时读取）、游戏设定的画质上限与输出路径。
 */
public class ScreenConfig {

    private static final int FRAME_RATE = 30;

    private static int displayWidth;
    private static int displayHeight;
    private static int screenDpi;
    // 0 表示不限
    private static int maxWidth;
    private static int maxHeight;
    // 每像素每秒的比特数，码率 = 宽 * 高 * bpp
    private static float bitRate = 3f;
    private static String outputPath;

    public static void init(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        displayWidth = metrics.widthPixels;
        displayHeight = metrics.heightPixels;
        screenDpi = metrics.densityDpi;
    }

    public static void setQuality(int maxHeight, int maxWidth, float bpp) {
        ScreenConfig.maxHeight = maxHeight;
        ScreenConfig.maxWidth = maxWidth;
        ScreenConfig.bitRate = bpp;
    }

    // 按比例缩小到上限之内
    private static float scale() {
        float scale = 1f;
        if (maxWidth > 0 && displayWidth > maxWidth) {
            scale = Math.min(scale, (float) maxWidth / displayWidth);
        }
        if (maxHeight > 0 && displayHeight > maxHeight) {
            scale = Math.min(scale, (float) maxHeight / displayHeight);
        }
        return scale;
    }

    // 编码器要求宽高为偶数
    public static int getScreenWidth() {
        return ((int) (displayWidth * scale())) & ~1;
    }

    public static int getScreenHeight() {
        return ((int) (displayHeight * scale())) & ~1;
    }

    public static int getScreenDpi() {
        return screenDpi;
    }

    public static float getBitRate() {
        return bitRate;
    }

    public static int getFrameRate() {
        return FRAME_RATE;
    }

    public static void setOutputPath(String path) {
        outputPath = path;
    }

    public static String getOutputPath() {
        return outputPath;
    }
}
