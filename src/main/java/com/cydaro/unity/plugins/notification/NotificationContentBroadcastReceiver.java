/*
 * Receives the broadcast that NotificationUtil.getNotification attaches as a notification's
 * content intent. It reads the activity's packageName and className from the extras and starts
 * that activity with ACTION_VIEW and callbackType CLICKED.
 * NotificationActivity.onNotificationCallback then reports the click to Unity.
 */
package com.cydaro.unity.plugins.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * This class is responsible for handling clicks on the scheduled notification and starting
 * the Activity that has been associated with it.
 */
public class NotificationContentBroadcastReceiver extends BroadcastReceiver {
    public static final String TAG = "NotificationContentBroa";
    /**
     * Must equal the action set on the click intent in NotificationUtil.getNotification; any other
     * action is ignored.
     */
    public static final String ACTION = "notification_clicked";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null && action.equals(ACTION)) {
            Log.d(TAG, "Notification clicked!");
            Bundle extras = intent.getExtras();
            String packageName = null;
            String className = null;
            if (extras != null) {
                packageName = extras.getString("packageName");
                className = extras.getString("className");
            }

            // Both extras are needed to address the activity; if either is missing, only a warning
            // is logged.
            if (packageName != null && className != null) {
                Intent i = new Intent();
                i.setClassName(packageName, className);
                i.setAction(Intent.ACTION_VIEW);
                // A receiver's context is not an Activity, so starting an activity from it
                // requires FLAG_ACTIVITY_NEW_TASK.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Makes the started activity report a click to Unity.
                i.putExtra("callbackType", NotificationActivity.CALLBACK_TYPE_CLICKED);

                context.startActivity(i);
            } else {
                Log.w(TAG, "Could not start activity when notification was clicked. Either packageName or className was null.");
            }
        }
    }
}
