/*
 * Formats timestamps for display. One helper turns milliseconds into hours and minutes. Another
 * turns a timestamp in seconds into a "MM/dd HH:mm" string, or a shorter form for today or
 * yesterday. getCurrentTime returns the current time in seconds, the unit that second formatter
 * expects.
 */
package com.sydelix.lcm.customerserviceprovider.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DataUtils {

    public static String formateTime(long currentTimeMillis) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        return sdf.format(currentTimeMillis);
    }

    public static String formateTime(Context ctx, long timeStamp) {
        Calendar calendar = Calendar.getInstance();
        int nowYear = calendar.get(Calendar.YEAR);
        int nowMonth = calendar.get(Calendar.MONTH) + 1;
        int nowDay = calendar.get(Calendar.DAY_OF_MONTH);
        int nowHour = calendar.get(Calendar.HOUR_OF_DAY);
        int nowMin = calendar.get(Calendar.MINUTE);

        // The timestamp is taken as seconds and scaled to milliseconds, so values from
        // getCurrentTime() fit here but raw millisecond values would not.
        calendar.setTime(new Date(timeStamp * 1000));
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        String timeDisplay = null;
        String monthStr,dayStr,hourStr,minuteStr;
        // Each field is padded to two digits, e.g. month 3 becomes "03" while minute 45 stays
        // "45".
        if (month >= 10) {
            monthStr = String.valueOf(month);
        }else {
            monthStr = "0"+month;
        }
        if (day >=10 ) {
            dayStr = String.valueOf(day);
        }else {
            dayStr = "0"+day;
        }
        if (hour >= 10) {
            hourStr = String.valueOf(hour);
        }else {
            hourStr = "0"+hour;
        }
        if (minute >=10 ) {
            minuteStr = String.valueOf(minute);
        }else {
            minuteStr = "0"+minute;
        }
        timeDisplay = monthStr+"/"+dayStr+" "+hourStr+":" +minuteStr;
        // The same calendar day shows only the time, e.g. "09:05" instead of "03/14 09:05".
        if (nowYear == year && nowMonth == month  && nowDay == day) {
            timeDisplay = hourStr+":"+minuteStr;
        }
        // Yesterday is found by comparing day numbers within the same year and month, so a
        // timestamp from the last day of the previous month keeps the month/day form; the
        // "yesterday" resource text is joined straight onto the time.
        if (nowYear == year && nowMonth == month && nowDay - day == 1) {
            timeDisplay = Res.getString(ctx,"yesterday") +hourStr+":"+minuteStr;
        }
        return timeDisplay;
    }

    public static long getCurrentTime() {
        return System.currentTimeMillis() / 1000;
    }

}
