/*
 * Static helpers: package name lookup, a null-or-empty check, URL encoding with the platform
 * default charset, upper-casing in the default locale, and reading the push type from app
 * metadata.
 */
package com.sydelix.lcm.common;

import android.app.Activity;
import android.content.Context;

import com.sydelix.lcm.base.utils.LCMAppInfoUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Locale;

public class Utils {

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static boolean isEmpty(String content) {
        // Strings of only spaces count as non-empty.
        if (content == null || "".equals(content)) {
            return true;
        }
        return false;
    }

    public static String encodeUrl(String content) throws UnsupportedEncodingException {
        return URLEncoder.encode(content, Charset.defaultCharset().displayName());
    }

    public static String toUpperCase(String content) {
        // Null and "" come back unchanged instead of throwing.
        return isEmpty(content) == false ? content.toUpperCase(Locale.getDefault()) : content;
    }

    public static String getPushType(Activity activity) {
        String type = LCMAppInfoUtils.getMetaDataString(activity, "lcm_push_type");
        if (type == null) {
            // Used when the metadata lookup returns null.
            type = "baidu";
        }
        return type;
    }
}
