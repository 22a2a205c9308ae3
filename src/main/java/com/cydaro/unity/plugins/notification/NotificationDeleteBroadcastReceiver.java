package com.cydaro.unity.plugins.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * This class is responsible for handling swipe-aways of the scheduled notification and reporting
 * them to Unity through NotificationActivity.
 */
public class NotificationDeleteBroadcastReceiver extends BroadcastReceiver {
    public static final String TAG = "NotificationDeleteBroa";
    public static final String ACTION = "notification_cancelled";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action is ignored rather than treated as an error, as is any other action.
        String action = intent.getAction();
        // Only the delete action set in NotificationUtil.getNotification is handled.
        if (action != null && action.equals(ACTION)) {
            Log.d(TAG, "Notification deleted!");
            Intent i = new Intent(context, NotificationActivity.class);
            i.setAction(Intent.ACTION_VIEW);
            // The context here is not an Activity, and Android refuses to start an activity from
            // such a context without a new task.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // NotificationActivity reads this to call OnNotificationDeletedNative.
            i.putExtra("callbackType", NotificationActivity.CALLBACK_TYPE_DELETED);

            context.startActivity(i);
        }
    }
}
