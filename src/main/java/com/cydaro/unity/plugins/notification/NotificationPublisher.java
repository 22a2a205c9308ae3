package com.cydaro.unity.plugins.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Responsible for displaying the notification once the AlarmManager has triggered it. Also removes
 * the persisted notification again when it has been shown.
 */
public class NotificationPublisher extends BroadcastReceiver {

    public final static String TAG = "NotificationPublisher";

    public static String NOTIFICATION_ID = "notification-id";
    public static String NOTIFICATION = "notification";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Both extras are set by NotificationUtil.sendNotification. A missing id defaults to 0.
        Notification notification = intent.getParcelableExtra(NOTIFICATION);
        int id = intent.getIntExtra(NOTIFICATION_ID, 0);
        notificationManager.notify(id, notification);

        // Removing the persisted file after display stops NotificationBootReceiver from showing it
        // again after a restart.
        NotificationUtil.removePersistedNotification(context, id);
    }
}
