/*
 * Schedules a single daily broadcast to AlarmReceiver at a random afternoon time on the next day.
 * Each call builds a Calendar for tomorrow, wraps the receiver intent in a PendingIntent with a
 * fixed request code, and registers it with AlarmManager as an RTC_WAKEUP alarm. Because the
 * PendingIntent is always the same, a new call replaces any alarm already set.
 */
package com.beldario.appid1716.notifications;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;
import java.util.Random;

public class AlarmHelper {
    private final String logTag = "AlarmHelper";
    private final int requestCode = 146;
    /**
     * AlarmReceiver compares incoming intents with this action to recognise its own alarm.
     */
    public static String alarmAction = "com.beldario.alarm_action";

    private AlarmManager alarmManager;

    private Context context;

    public AlarmHelper(Context context) {
        Log.d(logTag, "Constructor call");
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        this.context = context;
    }

    private PendingIntent createPendingIntent() {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(alarmAction);
        // The fixed request code and same action make every PendingIntent equal, and AlarmManager
        // replaces an earlier alarm that uses an equal PendingIntent. FLAG_UPDATE_CURRENT keeps
        // the existing PendingIntent and refreshes its extras.
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Gives today's date with a random hour 14 to 17, minute 0 to 45 and second 0 to 60, then adds
     * one day. For example, a call on Monday at 09:00 that draws 15, 30 and 10 gives Tuesday
     * 15:30:10. Second 60 rolls over into the next minute because Calendar is lenient.
     */
    private Calendar buildNextDayCalendar() {

        Calendar calendar = Calendar.getInstance();

        calendar.set(Calendar.HOUR_OF_DAY, randomInRange(14, 17));
        calendar.set(Calendar.MINUTE, randomInRange(0, 45));
        calendar.set(Calendar.SECOND, randomInRange(0, 60));
        calendar.add(Calendar.DAY_OF_WEEK, 1);

        return calendar;
    }

    public void setNextDayTask() {
        Log.d(logTag, "setNextDayTask call");

        Calendar calendar = buildNextDayCalendar();

        PendingIntent pendingIntent = createPendingIntent();

        // From KitKat on, AlarmManager.set may be delivered inexactly, so setExact is used there
        // to keep the chosen time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            setExactAlarm(alarmManager, calendar.getTimeInMillis(), pendingIntent);

        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        }

        Log.d(logTag, "Set alarm at: "
                + calendar.get(Calendar.HOUR_OF_DAY)
                + ":" + calendar.get(Calendar.MINUTE)
                + ", " + calendar.get(Calendar.DAY_OF_WEEK));
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setExactAlarm(AlarmManager alarmManager, long timeMillis, PendingIntent pendingIntent) {
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeMillis, pendingIntent);
    }

    /**
     * Both bounds are inclusive, since nextInt(max - min + 1) yields 0 through max - min; for
     * example, (14, 17) yields 14, 15, 16 or 17.
     */
    private int randomInRange(int min, int max) {
        Random r = new Random();
        return r.nextInt((max - min) + 1) + min;
    }
}
