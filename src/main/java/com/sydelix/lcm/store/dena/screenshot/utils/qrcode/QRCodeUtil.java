/*
 * Encodes text with ZXing's QRCodeWriter at UTF-8 and error correction H, then copies the
 * BitMatrix into an ARGB_8888 bitmap one pixel at a time, black for set modules and white for the
 * rest.
 */
package com.sydelix.lcm.store.dena.screenshot.utils.qrcode;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.sydelix.lcm.base.utils.LCMLog;

import java.util.HashMap;
import java.util.Map;

public class QRCodeUtil {
    private static final String TAG = QRCodeUtil.class.getSimpleName();

    /**
     * A square black-on-white QR code of size x size pixels; margin is the quiet zone in modules
     * ("0" for none). Null for empty content, a size below 1 or content too long to encode.
     */
    public static Bitmap createQRCodeBitmap(String content, int size, String margin) {
        if (TextUtils.isEmpty(content) || size <= 0) {
            return null;
        }
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // Level H lets a code be read with about 30% of it damaged, at the cost of more modules
        // for the same text.
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        if (!TextUtils.isEmpty(margin)) {
            // With no margin given, the encoder keeps its own default quiet zone.
            hints.put(EncodeHintType.MARGIN, margin);
        }
        try {
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            // Row-major, index y * width + x, which matches the stride of width passed to
            // setPixels.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            // The bitmap takes the matrix's own width and height, whatever the encoder returned.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException | IllegalArgumentException e) {
            // Encoding failures and invalid arguments both end here as null.
            LCMLog.e(TAG, "createQRCodeBitmap failed: " + e.getMessage());
            return null;
        }
    }
}
