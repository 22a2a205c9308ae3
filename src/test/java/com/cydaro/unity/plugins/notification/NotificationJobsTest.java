/*
 * Checks the plugin's notification path under Robolectric: channels made by NotificationUtil, the
 * alarms and JSON files that sendNotification writes, the NotificationPublisher broadcast that
 * shows a notification, the click and delete broadcasts that start NotificationActivity, and the
 * boot broadcast that reschedules from the files. Each test gets a fresh activity and a cleared
 * log from setUp. Results are read through Robolectric shadows of AlarmManager,
 * NotificationManager and the application. Messages to Unity are checked as log lines under the
 * tag "Unity", which is how UnityPlayer.UnitySendMessage reports them here.
 */
package com.cydaro.unity.plugins.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {
    /**
     * Expected sound URI for the raw resource people_cheer, built as an android.resource URI from
     * the package, the raw type and the resource name.
     */
    private static final Uri CHEER = Uri.parse("android.resource://com.quaremex.burgershop/raw/people_cheer");

    private Application app;
    private ActivityController<NotificationActivity> controller;
    private NotificationActivity activity;
    private AlarmManager alarmManager;
    private NotificationManager notificationManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(NotificationActivity.class).setup();
        activity = controller.get();
        alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cleared after the activity is set up, so unityMessages sees only what the test itself
        // causes.
        ShadowLog.clear();
    }

    /**
     * Keeps log order; each entry reads like GameObject.Method("argument").
     */
    private static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * The path sendNotification persists an id to, for example notifications/notification-7.json.
     */
    private static File persisted(Context context, int id) {
        return new File(context.getFilesDir(), "notifications/notification-" + id + ".json");
    }

    /**
     * Reads the Notification from the intent the alarm would broadcast, without firing the alarm.
     */
    private static Notification carried(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent().getParcelableExtra(NotificationPublisher.NOTIFICATION);
    }

    /**
     * Returns -1 when the intent has no id extra.
     */
    private static int idOf(ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent().getIntExtra(NotificationPublisher.NOTIFICATION_ID, -1);
    }

    /**
     * Returns the first pending alarm carrying the id, or null if none is scheduled.
     */
    private ScheduledAlarm alarmFor(int id) {
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            if (idOf(alarm) == id) {
                return alarm;
            }
        }
        return null;
    }

    /** Fires the alarm of the given id, as AlarmManager would, and returns the notification shown. */
    private Notification show(int id) {
        // fireAlarm sends the PendingIntent, and idle runs the queued broadcast so the
        // notification is posted before getNotification looks it up.
        shadowOf(alarmManager).fireAlarm(alarmFor(id));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(notificationManager).getNotification(id);
    }

    @Test
    public void createChannelSetsItsSettingsAndSoundAndDeleteChannelRemovesIt() {
        NotificationUtil.createChannel(activity, "orders", "Orders", "New orders", NotificationManager.IMPORTANCE_HIGH,
                true, false, "people_cheer", AudioAttributes.CONTENT_TYPE_SONIFICATION);
        // An empty sound name leaves the system default notification sound, as the assertions on
        // the quiet channel check.
        NotificationUtil.createChannel(activity, "quiet", "Quiet", "", NotificationManager.IMPORTANCE_LOW,
                false, true, "", AudioAttributes.CONTENT_TYPE_SONIFICATION);

        NotificationChannel channel = notificationManager.getNotificationChannel("orders");
        assertEquals("Orders", channel.getName());
        assertEquals("New orders", channel.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertTrue(channel.shouldShowLights());
        assertFalse(channel.shouldVibrate());
        assertEquals(CHEER, channel.getSound());
        assertEquals(AudioAttributes.CONTENT_TYPE_SONIFICATION, channel.getAudioAttributes().getContentType());

        NotificationChannel quiet = notificationManager.getNotificationChannel("quiet");
        assertTrue(quiet.shouldVibrate());
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, quiet.getSound());

        // Deleting one channel leaves the other in place.
        NotificationUtil.deleteChannel(activity, "orders");
        assertNull(notificationManager.getNotificationChannel("orders"));
        assertNotNull(notificationManager.getNotificationChannel("quiet"));
    }

    @Test
    public void sendNotificationSetsAlarmAndPersistsIt() throws Exception {
        // before and after bracket the clock read inside sendNotification; with before 1000 and
        // after 1003 the trigger must fall in 61000 to 61003.
        long before = System.currentTimeMillis();
        NotificationUtil.sendNotification(activity, "Burger ready", "Come and get it", 60000, null,
                "notification_big_picture", 7, "orders");
        long after = System.currentTimeMillis();

        ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(alarm.triggerAtTime >= before + 60000 && alarm.triggerAtTime <= after + 60000);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(NotificationPublisher.class.getName(), fired.getComponent().getClassName());
        assertEquals(7, idOf(alarm));

        // futureInMillis equals the trigger time, so the file stores an absolute time and not the
        // delay; "notification" holds the body text.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(persisted(activity, 7).toPath()), "UTF-8"));
        assertEquals(alarm.triggerAtTime, json.getLong("futureInMillis"));
        assertEquals("Come and get it", json.getString("notification"));

        Notification notification = carried(alarm);
        assertEquals("Burger ready", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come and get it", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("orders", notification.getChannelId());
        // The 256x128 picture is decoded at a sixteenth of its size before it is parceled.
        Bitmap picture = notification.extras.getParcelable(Notification.EXTRA_PICTURE);
        assertEquals(16, picture.getWidth());
        assertEquals(8, picture.getHeight());
        // A null sound name leaves notification.sound null.
        assertNull(notification.sound);
        Intent click = shadowOf(notification.contentIntent).getSavedIntent();
        // A click first reaches a broadcast receiver, which gets the activity to start from the
        // className and packageName extras.
        assertEquals(NotificationContentBroadcastReceiver.ACTION, click.getAction());
        assertEquals(NotificationActivity.class.getName(), click.getStringExtra("className"));
        assertEquals("com.quaremex.burgershop", click.getStringExtra("packageName"));
    }

    @Test
    public void customSoundReplacesTheDefaultSound() {
        NotificationUtil.sendNotification(activity, "t", "b", 1000, "people_cheer", null, 3, "orders");

        Notification notification = carried(shadowOf(alarmManager).getNextScheduledAlarm());
        assertEquals(CHEER, notification.sound);
        // The DEFAULT_SOUND bit has to be clear, because a set bit makes Android play the default
        // sound instead of the custom URI.
        assertEquals(0, notification.defaults & Notification.DEFAULT_SOUND);
        // A null picture name adds no big picture.
        assertFalse(notification.extras.containsKey(Notification.EXTRA_PICTURE));
    }

    @Test
    public void cancelNotificationRemovesOnlyThatAlarmAndFile() {
        NotificationUtil.sendNotification(activity, "one", "b", 60000, null, null, 1, "orders");
        NotificationUtil.sendNotification(activity, "two", "b", 60000, null, null, 2, "orders");

        // Alarms and files are keyed by id, so cancelling id 1 leaves id 2's alarm and file in
        // place.
        NotificationUtil.cancelNotification(activity, 1);

        List<ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(2, idOf(alarms.get(0)));
        assertFalse(persisted(activity, 1).exists());
        assertTrue(persisted(activity, 2).exists());
    }

    @Test
    public void firedAlarmShowsNotificationAndRemovesItsFile() {
        NotificationUtil.sendNotification(activity, "Burger ready", "b", 60000, null, null, 5, "orders");

        Notification shown = show(5);

        assertEquals("Burger ready", shown.extras.getString(Notification.EXTRA_TITLE));
        // With the file gone, a later boot does not reschedule a notification that has already
        // been shown.
        assertFalse(persisted(activity, 5).exists());
    }

    @Test
    public void clickReachesUnityOnCreateAndOnNewIntent() throws Exception {
        NotificationUtil.sendNotification(activity, "t", "b", 1000, null, null, 4, "orders");
        Notification shown = show(4);

        shown.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        // The started intent goes once through a new activity's onCreate and once through
        // onNewIntent on the existing one; each path sends one click message, so the same line is
        // expected twice.
        Robolectric.buildActivity(NotificationActivity.class, started).setup();
        controller.newIntent(started);

        List<String> expected = new ArrayList<>();
        expected.add("NotificationManager.OnNotificationClickedNative(\"\")");
        expected.add("NotificationManager.OnNotificationClickedNative(\"\")");
        assertEquals(expected, unityMessages());
    }

    @Test
    public void swipeOfAnEarlierNotificationReachesUnity() throws Exception {
        NotificationUtil.sendNotification(activity, "one", "b", 1000, null, null, 1, "orders");
        NotificationUtil.sendNotification(activity, "two", "b", 2000, null, null, 2, "orders");
        // Id 2 stays pending, so this checks that swiping one notification while another is still
        // scheduled reaches Unity.
        Notification shown = show(1);

        shown.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The delete receiver starts NotificationActivity with the deleted callback type; onCreate
        // turns that into OnNotificationDeletedNative.
        Robolectric.buildActivity(NotificationActivity.class, shadowOf(app).getNextStartedActivity()).setup();

        List<String> expected = new ArrayList<>();
        expected.add("NotificationManager.OnNotificationDeletedNative(\"\")");
        assertEquals(expected, unityMessages());
    }

    @Test
    public void bootReschedulesPersistedNotificationsAndPassedOnesForNow() {
        // A delay of -60000 puts the trigger a minute in the past; the application context is used
        // here instead of the activity.
        NotificationUtil.sendNotification(app, "passed", "b", -60000, null, null, 1, "orders");
        NotificationUtil.sendNotification(app, "later", "b", 3600000, null, null, 2, "orders");
        long later = alarmFor(2).triggerAtTime;
        // Cancelling every alarm while keeping the files leaves the boot receiver as the only way
        // the alarms can come back.
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            alarmManager.cancel(alarm.operation);
        }

        long before = System.currentTimeMillis();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        // The receiver reads the clock again for each entry, so times may move by the broadcast's duration.
        long elapsed = System.currentTimeMillis() - before;
        assertEquals(2, shadowOf(alarmManager).getScheduledAlarms().size());
        long passed = alarmFor(1).triggerAtTime;
        // An entry whose time has passed is scheduled for now, not for its stored time.
        assertTrue(passed >= before && passed <= before + elapsed);
        long rescheduled = alarmFor(2).triggerAtTime;
        // A future entry keeps its stored time instead of getting a fresh hour from the boot,
        // apart from the elapsed clock drift.
        assertTrue(rescheduled >= later && rescheduled <= later + elapsed);
    }

    @Test
    public void receiversIgnoreOtherActionsAndIncompleteClicks() {
        NotificationUtil.sendNotification(app, "t", "b", 1000, null, null, 1, "orders");
        // Cancels the alarm but keeps the file, so any alarm found afterwards would have come from
        // one of the receivers below.
        alarmManager.cancel(shadowOf(alarmManager).getNextScheduledAlarm().operation);

        // These cover three wrong actions and one click intent without className; none may
        // schedule an alarm or start an activity.
        new NotificationBootReceiver().onReceive(app, new Intent("other"));
        new NotificationContentBroadcastReceiver().onReceive(app, new Intent("other").putExtra("packageName", "p").putExtra("className", "c"));
        new NotificationContentBroadcastReceiver().onReceive(app, new Intent(NotificationContentBroadcastReceiver.ACTION).putExtra("packageName", "p"));
        new NotificationDeleteBroadcastReceiver().onReceive(app, new Intent("other"));

        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void launcherStartSendsNothingToUnity() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // A launcher intent has no callback data, so onCreate sends nothing.
        Robolectric.buildActivity(NotificationActivity.class, launch).setup();

        assertTrue(unityMessages().isEmpty());
    }
}
