package com.sydelix.lcm.localnotification;

/**
 * A local notification as the game describes it: time of day (hour:minute, GMT+8), title, text
 * and the large icon's resource id.
 */
public class LocalNotification {

    private int hour;
    private int minute;
    private String title;
    private String text;
    private int iconResourceId;

    public LocalNotification(int hour, int minute, String title, String text, int iconResourceId) {
        this.hour = hour;
        this.minute = minute;
        this.title = title;
        this.text = text;
        this.iconResourceId = iconResourceId;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public int getIconResourceId() {
        return iconResourceId;
    }
}
