/*
 * Shares one Gson instance for writing objects as JSON and for parsing JSON into a given class,
 * turning parse failures into null.
 */
package com.solbenor.tool;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.sydelix.lcm.base.utils.LCMLog;

public class JsonUtils {

    private static final String TAG = "JsonUtils";
    private static final Gson GSON = new Gson();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    /**
     * 空串或无法解析时返回 null。
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            // Gson's JsonSyntaxException extends JsonParseException, so malformed text lands in
            // the catch below.
            return GSON.fromJson(json, clazz);
        } catch (JsonParseException e) {
            LCMLog.e(TAG, "解析失败: " + e.getMessage());
            return null;
        }
    }
}
