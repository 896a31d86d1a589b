/*
 * getNotification registers the channel from Android O on and builds an auto-cancelling
 * notification that opens the given intent. createNotification then posts it. All notifications
 * share id 1, so a new one replaces the one already shown.
 */
package com.beldario.appid1716.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.beldario.appid1716.R;

/**
 * Builds and shows the app's notifications; from Android O each goes to its channel, which is
 * made on first use.
 */
public class NotificationHelper {
    private static final int NOTIFICATION_ID = 1;

    private final Context context;
    private final NotificationManager manager;

    public NotificationHelper(Context context) {
        this.context = context;
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * @param intent     the activity a tap opens
     * @param importance the channel importance (NotificationManager.IMPORTANCE_*)
     */
    public Notification getNotification(String title, String text, Intent intent, String channelId,
                                        String channelName, int importance) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs on every build. Creating a channel that already exists does not change its
            // importance.
            manager.createNotificationChannel(new NotificationChannel(channelId, channelName, importance));
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent, whose extras the latest intent replaces.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
    }

    public void createNotification(String title, String text, Intent intent, String channelId,
                                   String channelName, int importance) {
        manager.notify(NOTIFICATION_ID, getNotification(title, text, intent, channelId, channelName, importance));
    }
}
