/*
 * Holds the stored values of one local notification in plain fields with getters and setters.
 * Apart from turning the stored repeat column into a boolean, it neither checks nor computes any
 * value. toString lists every field, including id.
 */
package com.sydelix.lcm.localnotification.entity;

/**
 * One stored local notification: a row of TB_LOCAL_NOTIFICATION (see LNDBHelper).
 * repeatTime is a Calendar.DAY_OF_WEEK for weekly ones, or the every-day mark; year/month/day
 * (month 1-based) are the start date that a delay counts from.
 */
public class LocalNotificationEntity {

    /**
     * Row id. It has no getter or setter, so it is set only by the full constructor and read only
     * by toString.
     */
    private int id;
    private String title;
    private String text;
    /**
     * Hour and minute are stored as given, with no range check.
     */
    private int hour;
    private int minute;
    private int iconResourceId;
    private boolean repeat;
    private int requestCode;
    private int repeatTime;
    private int delay;
    private int year;
    private int month;
    private int day;

    /**
     * Leaves numbers at 0, strings null and repeat false for the setters to fill. id stays 0
     * because it has no setter.
     */
    public LocalNotificationEntity() {
    }

    /**
     * @param repeat the stored column: 1 repeats, 0 fires once
     */
    public LocalNotificationEntity(int id, String title, String text, int hour, int minute, int iconResourceId,
                                   int repeat, int requestCode, int repeatTime, int delay, int year, int month, int day) {
        this.id = id;
        this.title = title;
        this.text = text;
        this.hour = hour;
        this.minute = minute;
        this.iconResourceId = iconResourceId;
        // Only exactly 1 becomes true; any other stored value, such as 2 or -1, reads as false.
        this.repeat = repeat == 1;
        this.requestCode = requestCode;
        this.repeatTime = repeatTime;
        this.delay = delay;
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public int getIconResourceId() {
        return iconResourceId;
    }

    public void setIconResourceId(int iconResourceId) {
        this.iconResourceId = iconResourceId;
    }

    /**
     * getRepeat and setRepeat use the boolean. No conversion back to the 1/0 column happens in
     * this class.
     */
    public boolean getRepeat() {
        return repeat;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    /**
     * repeatTime is a plain int; nothing here checks that it is a valid day-of-week value or the
     * every-day mark.
     */
    public int getRepeatTime() {
        return repeatTime;
    }

    public void setRepeatTime(int repeatTime) {
        this.repeatTime = repeatTime;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    /**
     * The month is kept as given. Because the stored month is 1-based, it differs by one from a
     * Calendar.MONTH value.
     */
    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    @Override
    public String toString() {
        // title and text are quoted; all other values are printed bare, with repeat printed as
        // true or false.
        return "LocalNotificationEntity{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", text='" + text + '\'' +
                ", hour=" + hour +
                ", minute=" + minute +
                ", iconResourceId=" + iconResourceId +
                ", repeat=" + repeat +
                ", requestCode=" + requestCode +
                ", repeatTime=" + repeatTime +
                ", delay=" + delay +
                ", year=" + year +
                ", month=" + month +
                ", day=" + day +
                '}';
    }
}
