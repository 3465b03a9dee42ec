/*
 * Rebuilds a new APK from the old one and a bsdiff-style patch, entirely in memory. patch reads
 * both files whole, decodes the 32-byte header with offtin and opens the three blocks through
 * block. It then replays control triples until the output buffer is full. newApkPath is written
 * only after the buffer is complete, so a malformed patch throws before that file is created.
 */
package com.sydelix.lcm.sdk.update;

import com.sydelix.lcm.base.utils.LCMLog;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.GZIPInputStream;

/**
 * Applies an incremental update patch to the installed APK (bspatch).
 * <p>
 * The patch has the bsdiff layout: the 8-byte magic "BSDIFF40", then the control, diff and extra
 * block lengths and the new file size (8 bytes each, bsdiff's sign-magnitude little-endian form),
 * then the three blocks. The blocks are gzip-compressed; any other compression (bsdiff's own
 * bzip2) is refused with an IOException, and the caller then downloads the full APK.
 */
public class PatchUtil {

    private static final String TAG = PatchUtil.class.getSimpleName();
    private static final String MAGIC = "BSDIFF40";

    public static void patch(String oldApkPath, String newApkPath, String patchPath) throws IOException {
        LCMLog.d(TAG, "patch " + oldApkPath + " + " + patchPath + " -> " + newApkPath);
        byte[] patch = readAll(new File(patchPath));
        // Under 32 bytes there is no full header: 8 magic bytes plus numbers at offsets 8, 16 and
        // 24.
        if (patch.length < 32 || !MAGIC.equals(new String(patch, 0, 8, "US-ASCII"))) {
            throw new IOException("not a patch file");
        }
        long ctrlLen = offtin(patch, 8);
        long diffLen = offtin(patch, 16);
        long newSize = offtin(patch, 24);
        if (ctrlLen < 0 || diffLen < 0 || newSize < 0 || 32 + ctrlLen + diffLen > patch.length) {
            throw new IOException("corrupt patch header");
        }
        // The extra block has no length field of its own; it runs from the end of the diff block
        // to the end of the patch.
        int extraOff = 32 + (int) ctrlLen + (int) diffLen;

        byte[] old = readAll(new File(oldApkPath));
        byte[] out = new byte[(int) newSize];
        int newPos = 0;
        int oldPos = 0;
        byte[] triple = new byte[24];
        try (DataInputStream ctrl = block(patch, 32, (int) ctrlLen);
             DataInputStream diff = block(patch, 32 + (int) ctrlLen, (int) diffLen);
             DataInputStream extra = block(patch, extraOff, patch.length - extraOff)) {
            while (newPos < newSize) {
                ctrl.readFully(triple);
                long addLen = offtin(triple, 0);
                long copyLen = offtin(triple, 8);
                long seek = offtin(triple, 16);
                // Keeps every write inside out, so the reads below cannot overrun the buffer; a
                // block that runs short ends in EOFException instead.
                if (addLen < 0 || copyLen < 0 || newPos + addLen + copyLen > newSize) {
                    throw new IOException("corrupt patch control data");
                }
                diff.readFully(out, newPos, (int) addLen);
                // Byte addition wraps modulo 256. Positions outside the old file are skipped, so
                // the diff byte stays as it is.
                for (int i = 0; i < addLen; i++) {
                    if (oldPos + i >= 0 && oldPos + i < old.length) {
                        out[newPos + i] += old[oldPos + i];
                    }
                }
                newPos += addLen;
                oldPos += addLen;
                extra.readFully(out, newPos, (int) copyLen);
                newPos += copyLen;
                // Trace: with newPos 0, oldPos 10 and the triple (3, 2, -1), out[0..2] gets diff
                // plus old[10..12] and out[3..4] comes from extra. Afterwards newPos is 5 and
                // oldPos is 12.
                oldPos += seek;
            }
        }

        File newFile = new File(newApkPath);
        File parent = newFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (FileOutputStream fos = new FileOutputStream(newFile)) {
            fos.write(out);
        }
    }

    private static DataInputStream block(byte[] data, int offset, int length) throws IOException {
        if (length >= 2 && (data[offset] & 0xff) == 0x1f && (data[offset + 1] & 0xff) == 0x8b) {
            return new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(data, offset, length)));
        }
        throw new IOException("unsupported patch block compression");
    }

    /**
     * Byte 7 without its top bit is the most significant, followed by bytes 6 down to 0, and the
     * top bit of byte 7 makes the value negative; bytes 05 00 00 00 00 00 00 80 give -5.
     */
    private static long offtin(byte[] buf, int offset) {
        long y = buf[offset + 7] & 0x7f;
        for (int i = 6; i >= 0; i--) {
            y = y * 256 + (buf[offset + i] & 0xff);
        }
        return (buf[offset + 7] & 0x80) != 0 ? -y : y;
    }

    private static byte[] readAll(File file) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            byte[] data = new byte[(int) raf.length()];
            raf.readFully(data);
            return data;
        }
    }
}
