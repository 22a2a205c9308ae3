/*
 * Plays one scripted session under Robolectric and prints each stage instead of asserting. The
 * session launches NotificationActivity, creates a channel, schedules two notifications, cancels
 * one, fires the remaining alarm and clicks the notification it shows. After each change,
 * printAlarms lists the pending alarms and the persisted JSON files, so the output shows how
 * scheduling and cancelling move them. ShadowLog sends every Log call to stdout, so debug lines
 * from the receivers and the messages logged for Unity appear between the steps.
 */
package com.cydaro.unity.plugins.notification;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

/**
 * Plays the game's part under Robolectric: what the game's Unity C# scripts would call, and what
 * Android would do in between. Started by `mvn test -Dtest=GameExample`; `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    /**
     * The blank line and "==" header split stdout into one block per stage.
     */
    private static void step(String text) {
        System.out.println();
        System.out.println("== " + text);
    }

    /**
     * Reads the Intent saved in each pending alarm's PendingIntent to print its target id and
     * component without firing it; -1 shows an intent that carries no id.
     */
    private static void printAlarms(Context context, AlarmManager alarmManager) {
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            System.out.println("alarm at " + new Date(alarm.triggerAtTime) + " for id "
                    + fired.getIntExtra(NotificationPublisher.NOTIFICATION_ID, -1)
                    + " -> " + fired.getComponent().getShortClassName());
        }
        String[] files = new File(context.getFilesDir(), "notifications").list();
        // Sorting makes the printed order stable, since File.list returns names in no set order.
        Arrays.sort(files);
        System.out.println("persisted files: " + Arrays.toString(files));
    }

    @Test
    public void playTheGame() throws Exception {
        ShadowLog.stream = System.out;

        step("The launcher starts NotificationActivity");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup runs create, start and resume with the launcher intent, which carries no callback
        // data, so nothing is sent to Unity here.
        ActivityController<NotificationActivity> controller =
                Robolectric.buildActivity(NotificationActivity.class, launch).setup();
        NotificationActivity activity = controller.get();
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        NotificationManager notificationManager =
                (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        step("The game creates the channel 'orders' with the sound people_cheer");
        // Arguments are id, name, description, importance, lights, vibration, raw sound name and
        // audio content type, as the assertions in NotificationJobsTest read them back.
        NotificationUtil.createChannel(activity, "orders", "Orders", "Finished burgers",
                NotificationManager.IMPORTANCE_HIGH, true, true, "people_cheer",
                AudioAttributes.CONTENT_TYPE_SONIFICATION);
        NotificationChannel channel = notificationManager.getNotificationChannel("orders");
        System.out.println("channel " + channel.getId() + " '" + channel.getName() + "', importance "
                + channel.getImportance() + ", sound " + channel.getSound());

        step("The game schedules two notifications, the first with a big picture");
        // Delays are in milliseconds from now, 5 s and one hour; the null sound keeps the default
        // sound, and id 2 gets no big picture.
        NotificationUtil.sendNotification(activity, "Your burger is ready", "Come back and serve it!",
                5000, null, "notification_big_picture", 1, "orders");
        NotificationUtil.sendNotification(activity, "Daily bonus", "Your bonus is waiting",
                3600000, null, null, 2, "orders");
        printAlarms(activity, alarmManager);

        step("The game cancels notification 2");
        // Only id 2's alarm and file go away, so the next listing shows id 1 alone.
        NotificationUtil.cancelNotification(activity, 2);
        printAlarms(activity, alarmManager);

        step("The alarm comes due and NotificationPublisher shows the notification");
        // The next scheduled alarm is id 1's 5 s one; idle runs the queued broadcast so
        // NotificationPublisher has posted before the lookup.
        shadowOf(alarmManager).fireAlarm(shadowOf(alarmManager).peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Notification shown = shadowOf(notificationManager).getNotification(1);
        // The bitmap is decoded at a sixteenth of the resource's size, so a 256x128 picture prints
        // as 16x8.
        Bitmap picture = shown.extras.getParcelable(Notification.EXTRA_PICTURE);
        System.out.println("shown id 1: '" + shown.extras.getString(Notification.EXTRA_TITLE) + "' / '"
                + shown.extras.getString(Notification.EXTRA_TEXT) + "' on channel " + shown.getChannelId()
                + ", big picture " + picture.getWidth() + "x" + picture.getHeight());
        // Showing the notification deletes its persisted file.
        printAlarms(activity, alarmManager);

        step("The player clicks the notification");
        // The content intent is a broadcast to NotificationContentBroadcastReceiver, which starts
        // NotificationActivity; getNextStartedActivity then returns that start.
        shown.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        System.out.println("started " + started);
        // Delivers the intent to the running activity as onNewIntent would, which sends the click
        // message to Unity.
        controller.newIntent(started);
        // UnitySendMessage logs under the tag "Unity", so these lines are what the game object
        // would receive.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("reached Unity: " + item.msg);
        }
    }
}
