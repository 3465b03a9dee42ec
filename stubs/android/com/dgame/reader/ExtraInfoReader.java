// Stand-in for the APK extra-info reader: reads key/value pairs that a packaging step appended to
// the end of an APK, and answers null where the file has none. Format of the trailing block:
//   <payload: a JSON object of string values, UTF-8> <payload length: 4 bytes, big-endian>
//   <magic: the 8 ASCII bytes "DGEXINFO">
package com.dgame.reader;

import org.json.JSONObject;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class ExtraInfoReader {

    private static final byte[] MAGIC = "DGEXINFO".getBytes(StandardCharsets.US_ASCII);
    private static final int TAIL_LENGTH = 4 + MAGIC.length;

    private ExtraInfoReader() {
    }

    /**
     * The extra info of the file, or null when it has none or cannot be read.
     */
    public static ExtraInfo get(File apk) {
        Map<String, String> map = getMap(apk);
        return map == null ? null : new ExtraInfo(map);
    }

    /**
     * The extra-info pairs of the file, or null when it has none or cannot be read.
     */
    public static Map<String, String> getMap(File apk) {
        if (apk == null || !apk.isFile() || apk.length() < TAIL_LENGTH) {
            return null;
        }
        try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
            long length = file.length();
            byte[] tail = new byte[TAIL_LENGTH];
            file.seek(length - TAIL_LENGTH);
            file.readFully(tail);
            if (!Arrays.equals(Arrays.copyOfRange(tail, 4, TAIL_LENGTH), MAGIC)) {
                return null;
            }
            int payloadLength = ((tail[0] & 0xff) << 24) | ((tail[1] & 0xff) << 16)
                    | ((tail[2] & 0xff) << 8) | (tail[3] & 0xff);
            if (payloadLength <= 0 || payloadLength > length - TAIL_LENGTH) {
                return null;
            }
            byte[] payload = new byte[payloadLength];
            file.seek(length - TAIL_LENGTH - payloadLength);
            file.readFully(payload);
            JSONObject json = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            Map<String, String> map = new HashMap<>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, json.optString(key));
            }
            return map;
        } catch (Exception e) {
            return null;
        }
    }
}
