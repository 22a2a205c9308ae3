/*
 * Reschedules persisted notifications after the device boots, because the alarms set through
 * AlarmManager do not survive a restart. On BOOT_COMPLETED it loads every stored JSON record via
 * NotificationUtil.loadAllNotifications and passes each one back to
 * NotificationUtil.sendNotification. That call sets a new alarm and rewrites the record under the
 * same id. Stored times are absolute wall-clock times, but sendNotification expects a delay from
 * now, so each time is converted before the call.
 */
package com.cydaro.unity.plugins.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONObject;

import java.util.List;

/**
 * Responsible for rescheduling all notifications when the device has been restarted. If the device
 * restarts, all notifications are canceled. This class loads and reschedules all persisted notifications.
 */
public class NotificationBootReceiver extends BroadcastReceiver {

    private static final String TAG = "NotificationBootReceive";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Rescheduling notifications");
        String action = intent.getAction();
        // Other actions are ignored, and a null action is checked first.
        if (action != null && action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            // The try covers the whole loop, so an exception from any record stops rescheduling of
            // the records after it and is only logged.
            try {
                List<JSONObject> allNotifications = NotificationUtil.loadAllNotifications(context);
                for (JSONObject notificationData : allNotifications) {
                    // getString, getLong and getInt throw when a key is missing; optString returns
                    // "" instead. JSONObject.put drops keys whose value is null, so a null sound
                    // or picture name comes back as "", which sendNotification treats as not set.
                    String title = notificationData.getString("title");
                    String body = notificationData.getString("notification");
                    long futureInMillis = notificationData.getLong("futureInMillis");
                    int notificationId = notificationData.getInt("notificationId");
                    String soundFileName = notificationData.optString("soundFileName");
                    String bigPictureFileName = notificationData.optString("bigPictureFileName");
                    String channelId = notificationData.optString("channelId");

                    // A time already in the past is moved to now, so the notification fires right
                    // away. For example, a record due 5000 ms ago gives a delay of 0.
                    if (futureInMillis < System.currentTimeMillis()) {
                        // Deliver immediately
                        futureInMillis = System.currentTimeMillis();
                    }
                    long futureInMillisFromNow = futureInMillis - System.currentTimeMillis();
                    // currentTimeMillis is read again here and may have moved on, so the
                    // difference is clamped to 0 rather than going negative.
                    if (futureInMillisFromNow < 0) {
                        futureInMillisFromNow = 0;
                    }
                    NotificationUtil.sendNotification(context, title, body, futureInMillisFromNow, soundFileName, bigPictureFileName, notificationId, channelId);
                }
            } catch (Exception e) {
                Log.e(TAG, "Could not reschedule notifications", e);
            }
        }
    }
}
