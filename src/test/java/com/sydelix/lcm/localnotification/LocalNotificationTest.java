/*
 * Sets local notifications through LCMUnityProxy, then inspects the alarms recorded by
 * ShadowAlarmManager, the notifications posted when an alarm is fired, and the alarms set again
 * after a boot broadcast. setUp forces the default zone to GMT+8 and clears the DBFetcher
 * singleton, and tearDown restores the device zone. Each alarm is found by its PendingIntent
 * request code, and when turns its elapsed-realtime trigger into a "+days HH:mm" string relative
 * to today. Because times are derived from the real clock, tests that depend on "today" first wait
 * out the minutes around midnight.
 */
package com.sydelix.lcm.localnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.sydelix.lcm.localnotification.db.DBFetcher;
import com.sydelix.lcm.sdk.unity.LCMUnityProxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Local notifications as the game sets them through LCMUnityProxy: stored, scheduled as exact
 * alarms at hour:minute GMT+8, posted by AlarmReceiver and scheduled again after a boot. The wall
 * clock is the real one, so times are chosen from now.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {

    private static final TimeZone CHINA = TimeZone.getTimeZone("GMT+8");
    /**
     * One day in milliseconds, used both to derive day offsets and to check the daily repeat
     * interval.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private Context app;
    /**
     * Robolectric's record of every alarm set through the app's AlarmManager.
     */
    private ShadowAlarmManager alarms;
    private int icon;
    /**
     * The zone in force before setUp, put back in tearDown so later tests keep the device default.
     */
    private TimeZone deviceZone;

    @Before
    public void setUp() {
        // Android: a device in China
        deviceZone = TimeZone.getDefault();
        TimeZone.setDefault(CHINA);
        app = RuntimeEnvironment.getApplication();
        // the database helper is a singleton holding the first context
        DBFetcher.mInstance = null;
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        icon = app.getApplicationInfo().icon;
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(deviceZone);
    }

    /**
     * Only the hour and minute of the calendar are passed on; seconds and date are dropped, and
     * the body text is fixed.
     */
    private LocalNotification note(Calendar at, String title) {
        return new LocalNotification(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), title, "体力已经回满，快回来冒险吧！", icon);
    }

    private static Calendar now() {
        return Calendar.getInstance(CHINA);
    }

    /** Waits out 23:59 and 00:00 GMT+8, so that a minute from now and a minute ago are today. */
    private static void awayFromMidnight() throws InterruptedException {
        // Loops while (minute of day + 1) mod 1440 is at most 1, which is true only at 23:59 (1439
        // + 1 gives 0) and 00:00 (0 + 1 gives 1); at 12:30 it gives 751 and the loop ends.
        for (Calendar c = now(); (c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE) + 1) % 1440 <= 1; c = now()) {
            Thread.sleep(1000);
        }
    }

    /** When the alarm goes off: "+days from today HH:mm" in GMT+8. */
    private static String when(ShadowAlarmManager.ScheduledAlarm alarm) {
        Calendar today = now();
        Calendar at = now();
        // The trigger is on the elapsed-realtime clock, so its wall time is now plus (trigger
        // minus elapsedRealtime); a trigger 60000 ms ahead lands one minute from now.
        at.setTimeInMillis(today.getTimeInMillis() + alarm.getTriggerAtMs() - SystemClock.elapsedRealtime());
        // Compares the midnights of both days and rounds to whole days; tomorrow at 08:00 gives
        // "+1 08:00".
        long days = Math.round((startOfDay(at) - startOfDay(today)) / (double) DAY);
        return String.format(Locale.US, "+%d %02d:%02d", days, at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
    }

    private static long startOfDay(Calendar c) {
        // Works on a clone so the caller's calendar is left unchanged.
        Calendar d = (Calendar) c.clone();
        d.set(Calendar.HOUR_OF_DAY, 0);
        d.set(Calendar.MINUTE, 0);
        d.set(Calendar.SECOND, 0);
        d.set(Calendar.MILLISECOND, 0);
        return d.getTimeInMillis();
    }

    private ShadowAlarmManager.ScheduledAlarm alarm(int code) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // The request code is expected to equal the notification id given to LCMUnityProxy;
            // returns the first match, or null when none is scheduled.
            if (shadowOf(alarm.operation).getRequestCode() == code) {
                return alarm;
            }
        }
        return null;
    }

    private List<Notification> posted() {
        // Idles the main looper so the receiver's posting runs before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void onceIsPostedAtItsTimeAndThenForgotten() throws InterruptedException {
        awayFromMidnight();
        Calendar at = now();
        // Because awayFromMidnight has already run, one minute ahead is still today, so the
        // expected offset is +0.
        at.add(Calendar.MINUTE, 1);
        assertTrue(LCMUnityProxy.setOnce(app, 7, note(at, "体力回满")));
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(7);
        assertEquals(String.format(Locale.US, "+0 %02d:%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)), when(alarm));

        // fireAlarm sends the alarm's PendingIntent, which runs the receiver that posts the
        // notification.
        alarms.fireAlarm(alarm);
        List<Notification> posted = posted();
        assertEquals(1, posted.size());
        assertEquals("体力回满", shadowOf(posted.get(0)).getContentTitle().toString());
        assertEquals("体力已经回满，快回来冒险吧！", shadowOf(posted.get(0)).getContentText().toString());
        // tapping it opens the game
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        // The notification's content intent must target the same component as the package's launch
        // intent.
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(), tap.getComponent());
        // a one-time notification is gone once shown
        assertFalse(LCMUnityProxy.removeLocalNotification(app, 7));
    }

    @Test
    public void repeatingOnesComeBackAndSurviveABoot() throws InterruptedException {
        awayFromMidnight();
        // 08:00 today, while passed is one minute ago and therefore already past for this week's
        // weekday.
        Calendar eight = now();
        eight.set(Calendar.HOUR_OF_DAY, 8);
        eight.set(Calendar.MINUTE, 0);
        eight.set(Calendar.SECOND, 0);
        eight.set(Calendar.MILLISECOND, 0);
        Calendar passed = now();
        passed.add(Calendar.MINUTE, -1);
        assertTrue(LCMUnityProxy.setRepeatingEveryDay(app, 1, note(eight, "每日签到")));
        // The extra 3 pushes the first trigger three days out, giving "+3 08:00".
        assertTrue(LCMUnityProxy.setRepeatingEveryDay(app, 2, note(eight, "三天后的活动"), 3));
        // this week's slot has just passed
        assertTrue(LCMUnityProxy.setRepeatingDayOfWeek(app, 3, passed.get(Calendar.DAY_OF_WEEK), note(passed, "周常副本")));
        String daily = when(alarm(1));
        String delayed = when(alarm(2));
        String weekly = when(alarm(3));
        // When 08:00 has already passed today the daily alarm is tomorrow (+1), otherwise it is
        // today (+0).
        assertEquals(now().after(eight) ? "+1 08:00" : "+0 08:00", daily);
        assertEquals("+3 08:00", delayed);
        // A weekly slot on today's weekday one minute ago goes to the same day next week, so the
        // offset is +7.
        assertEquals(String.format(Locale.US, "+7 %02d:%02d", passed.get(Calendar.HOUR_OF_DAY), passed.get(Calendar.MINUTE)), weekly);

        // shown, and set again a day later
        alarms.fireAlarm(alarm(1));
        assertEquals("每日签到", shadowOf(posted().get(0)).getContentTitle().toString());
        // After firing, the daily alarm's next trigger must be exactly DAY after the current
        // elapsed realtime.
        assertEquals(SystemClock.elapsedRealtime() + DAY, alarm(1).getTriggerAtMs());

        // a reboot loses the alarms; the boot broadcast sets them again from the database
        AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Iterates over a copy because cancelling changes the scheduled list underneath the loop.
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            manager.cancel(alarm.operation);
        }
        // setPackage limits the broadcast to this app's receivers.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // All three alarms must be back, and the strings captured before firing must match the
        // times rebuilt from the database.
        assertEquals(3, alarms.getScheduledAlarms().size());
        assertEquals(daily, when(alarm(1)));
        assertEquals(delayed, when(alarm(2)));
        assertEquals(weekly, when(alarm(3)));
    }

    @Test
    public void removeCancelsOneAndRemoveAllTheRest() {
        // Three daily notifications with codes 1 to 3, all at the current hour and minute.
        for (int code = 1; code <= 3; code++) {
            assertTrue(LCMUnityProxy.setRepeatingEveryDay(app, code, note(now(), "提醒" + code)));
        }
        assertTrue(LCMUnityProxy.removeLocalNotification(app, 2));
        assertNull(alarm(2));
        // A second remove of the same code returns false because nothing is stored under it any
        // more.
        assertFalse(LCMUnityProxy.removeLocalNotification(app, 2));

        // removeAll returns how many it removed, 2 here after code 2 was taken out; a second call
        // returns 0.
        assertEquals(2, LCMUnityProxy.removeAllNotification(app));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, LCMUnityProxy.removeAllNotification(app));
    }

    @Test
    public void notificationWithoutTextIsRefused() {
        // An empty body is refused: the call returns false, sets no alarm, and stores nothing that
        // a later remove could find.
        assertFalse(LCMUnityProxy.setOnce(app, 9, new LocalNotification(10, 0, "标题", "", icon)));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(LCMUnityProxy.removeLocalNotification(app, 9));
    }
}
