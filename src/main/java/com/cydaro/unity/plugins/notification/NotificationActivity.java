/*
 * Forwards notification clicks and dismissals from Android intents to Unity. The launch intent in
 * onCreate and any intent delivered later through onNewIntent both pass through
 * onNotificationCallback, so a callback fires whether the activity was just started or was already
 * running. Only ACTION_VIEW intents with a callbackType extra are acted on, and
 * NotificationContentBroadcastReceiver builds exactly that kind of intent. The result is a
 * UnitySendMessage call to the NotificationManager game object.
 */
package com.cydaro.unity.plugins.notification;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

/**
 * Responsible for handling clicks on notifications and calling back into Unity.
 */
public class NotificationActivity extends UnityPlayerActivity {

    /**
     * Values of the callbackType extra. NotificationContentBroadcastReceiver writes CLICKED; any
     * other value is ignored by the switch below.
     */
    public static final int CALLBACK_TYPE_CLICKED = 0;
    public static final int CALLBACK_TYPE_DELETED = 1;

    /**
     * Target object and method names for UnitySendMessage; they must match the GameObject in the
     * Unity scene and its methods exactly.
     */
    protected static final String gameObject = "NotificationManager";
    protected static final String onNotificationClickedMethod = "OnNotificationClickedNative";
    protected static final String onNotificationDeletedMethod = "OnNotificationDeletedNative";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Log.d(getClass().getName(), "onCreate " + intent.getAction() + " " + intent.getDataString());

        onNotificationCallback(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Log.d(getClass().getName(), "onNewIntent " + getIntent().getAction() + " " + getIntent().getDataString());

        onNotificationCallback(intent);
    }

    protected void onNotificationCallback(Intent intent) {
        // A normal launcher start carries a different action, so it reaches Unity with no
        // callback.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {

            Log.d(getClass().getName(), "onNotificationCallback ");

            Bundle extras = intent.getExtras();
            if (extras == null) {
                return;
            }

            // Bundle.getInt returns 0 when the key is absent, so an ACTION_VIEW intent without
            // callbackType is handled as CLICKED.
            int callbackType = extras.getInt("callbackType");
            String callbackData = extras.getString("onClickedCallbackData");

            switch (callbackType) {
                case CALLBACK_TYPE_CLICKED:
                    // The message carries an empty string as its argument.
                    UnityPlayer.UnitySendMessage(gameObject, onNotificationClickedMethod, "");
                    break;
                case CALLBACK_TYPE_DELETED:
                    UnityPlayer.UnitySendMessage(gameObject, onNotificationDeletedMethod, "");
                    break;
                default:
                    break;
            }
        }
    }
}
