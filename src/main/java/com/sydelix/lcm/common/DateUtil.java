package com.sydelix.lcm.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date conversions for log and debug output.
 */
public class DateUtil {

    private static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * time is milliseconds since the epoch.
     */
    public static Date parseDate(long time) {
        return new Date(time);
    }

    /**
     * Formats as yyyy-MM-dd HH:mm:ss in the device time zone; null gives "".
     */
    public static String date2StringDefault(Date date) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(DEFAULT_PATTERN, Locale.getDefault()).format(date);
    }
}
