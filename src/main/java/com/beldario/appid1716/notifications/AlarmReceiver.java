/*
 * Handles the daily alarm and device restart broadcasts. It re-arms the next day's alarm, reports
 * the location-permission state as an analytics event, and on one weekday chosen by the device
 * language starts the update-check and config services. Re-arming on every call keeps the alarms
 * going as a daily chain, and handling the boot and package-replaced actions restarts the chain
 * after alarms are cleared.
 */
package com.beldario.appid1716.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.beldario.appid1716.helper.MyPreferencesManager;
import com.beldario.appid1716.helper.NotificationHelper;
import com.beldario.appid1716.helper.Settings;
import com.beldario.appid1716.services.ConfigService;

import java.util.Calendar;
import java.util.Locale;

public class AlarmReceiver extends BroadcastReceiver {

  private static String channelUpdate = "channel_update";

  AlarmHelper alarmHelper;

  final String logTag = "AlarmReceiver";
  final int requestCodeA = 45323;
  final int requestCodeB = 3444;

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    Log.d(logTag, "action: " + action);

    // The custom alarm action is compared first because it is a non-null constant. The remaining
    // checks call equals on the intent's action.
    if (AlarmHelper.alarmAction.equals(action) ||
            action.equals(Intent.ACTION_BOOT_COMPLETED) ||
            action.equals("android.intent.action.QUICKBOOT_POWERON") ||
            action.equals(Intent.ACTION_REBOOT) ||
            action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {

      alarmHelper = new AlarmHelper(context);
      alarmHelper.setNextDayTask();

      Tracker tracker = GoogleAnalytics.getInstance(context.getApplicationContext()).newTracker("UA-00000000-0");

      String appId = new Settings().getAppId(context);

      // The event action carries the permission result, for example "status: true", and the label
      // carries the app id.
      tracker.send(new HitBuilders.EventBuilder()
              .setCategory("Gps")
              .setAction("status: " + hasLocationPermission(context))
              .setLabel(appId)
              .build());

      Log.d(logTag, "Point");

      Calendar calendar = Calendar.getInstance();
      int day = calendar.get(Calendar.DAY_OF_WEEK);

      // Wednesday is the default run day. English switches it to Monday and Russian to Tuesday, so
      // an "en" device that wakes on Monday starts both services, and on any other day it starts
      // none.
      int needDayNumber = Calendar.WEDNESDAY;

      String language = Locale.getDefault().getLanguage();

      if (language.equals("en")) {
        needDayNumber = Calendar.MONDAY;
      } else if (language.equals("ru")) {
        needDayNumber = Calendar.TUESDAY;
      }

      new MyPreferencesManager(context);
      new NotificationHelper(context);

      if (day == needDayNumber) {
        startServiceCompat(context, NewMapOrDbService.class);
        startServiceCompat(context, ConfigService.class);
      }

    }
  }

  /**
   * From Android O on, startForegroundService obliges the started service to call startForeground
   * soon after. NewMapOrDbService does this in its onCreate.
   */
  private void startServiceCompat(Context context, Class<?> service) {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      context.startForegroundService(new Intent(context, service));
    } else {
      context.startService(new Intent(context, service));
    }
  }

  private boolean hasLocationPermission(Context context) {

    // Before Android M, permissions are granted at install time, so true is returned without
    // checking.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
              PackageManager.PERMISSION_GRANTED;
    }
    return true;
  }
}
