/*
 * Schedules, persists, cancels and builds local notifications, and manages notification channels.
 * sendNotification builds the Notification, wraps it in a broadcast PendingIntent for
 * NotificationPublisher keyed by the notification id, and sets an RTC_WAKEUP alarm. It then writes
 * a JSON record to files/notifications/notification-<id>.json. NotificationBootReceiver reads
 * those records back after a reboot. cancelNotification cancels the alarm and deletes the record,
 * and NotificationPublisher deletes the record once the notification has been shown. Channels,
 * needed on Android O and later, are created and deleted here, and getNotification tags each
 * notification with its channel id.
 */
package com.cydaro.unity.plugins.notification;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Contains all interaction logic with the AlarmManager and with creating the Notification itself.
 */
@TargetApi(Build.VERSION_CODES.O)
public class NotificationUtil {

    private static final String TAG = "NotificationUtil";
    /**
     * Used both to name records and to find them again in loadAllNotifications. With one file per
     * id, scheduling the same id again overwrites the earlier record.
     */
    private static final String FILENAME_PREFIX = "notification-";

    /**
     * The cancel works because PendingIntent matching compares component, action and request code
     * but not extras. The intent rebuilt here, with request code notificationId, therefore matches
     * the one made in sendNotification.
     */
    public static void cancelNotification(final Activity activity, final int notificationId) {
        Log.i(TAG, "Canceling notification with id " + notificationId);

        Intent notificationIntent = new Intent(activity, NotificationPublisher.class);

        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, notificationId);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, notificationId,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        // Deleting the record also keeps the canceled notification from being rescheduled after a
        // reboot.
        removePersistedNotification(activity, notificationId);
    }

    /**
     * Does nothing below Android O. audioContentType is passed straight through as the
     * AudioAttributes content type.
     */
    public static void createChannel(Context context, String id, String name, String description, int importance, boolean lights, boolean vibration, String soundFileName, int audioContentType) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            channel.setDescription(description);
            channel.enableLights(lights);
            channel.enableVibration(vibration);
            // When the name is null or empty, the channel keeps the system default sound.
            if (soundFileName != null && !"".equals(soundFileName)) {
                Uri soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                        File.pathSeparator + File.separator + File.separator +
                        context.getPackageName() + File.separator + "raw" + File.separator +
                        soundFileName);
                channel.setSound(soundUri, new AudioAttributes.Builder()
                        // Setting the AudioAttributes is important as it identifies the characteristics of the sound
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(audioContentType)
                        .build());
            }

            // Re-creating an existing channel id only updates its name and description; sound,
            // lights and vibration keep their first values.
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static void deleteChannel(final Context context, String id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.deleteNotificationChannel(id);
        }
    }

    /**
     * futureInMillis is a delay from now, not an absolute time. For example, 60000 schedules the
     * notification one minute ahead.
     */
    public static void sendNotification(final Context context, final String title, final String body,
                                        final long futureInMillis, final String soundFileName, final String bigPictureFileName,
                                        final int notificationId, final String channelId) {

        Intent notificationIntent = new Intent(context, NotificationPublisher.class);

        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, notificationId);
        // The Notification is built at scheduling time, so its title, body and images are fixed
        // when the alarm is set.
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION, getNotification(title, body, soundFileName,
                bigPictureFileName, context, channelId));
        // Using notificationId as the request code gives each id its own PendingIntent. Scheduling
        // the same id again updates the extras and replaces the earlier alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // This absolute time is what gets persisted, which lets the boot receiver work out how
        // much delay remains.
        long futureInMillisFromUTC = System.currentTimeMillis() + futureInMillis;

        Log.i(TAG, "Scheduling notification to " + new Date(futureInMillisFromUTC) + " with id " + notificationId);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, futureInMillisFromUTC, pendingIntent);

        // A failed write is only logged; the alarm stays set but will not be restored after a
        // reboot.
        try {
            persistNotification(context, title, body, futureInMillisFromUTC, soundFileName, bigPictureFileName,
                    notificationId, channelId);
        } catch (Exception e) {
            Log.e(TAG, "Could not persist notification", e);
        }
    }

    private static Notification getNotification(final String title, final String body,
                                                final String soundFileName, final String bigPictureFileName, Context context, final String channelId) {
        Notification.Builder builder = new Notification.Builder(context);

        // With a custom sound, DEFAULT_SOUND is left out so that the sound assigned after build()
        // applies; otherwise sound, vibration and lights all use defaults.
        if (soundFileName != null && !"".equals(soundFileName)) {
            builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        } else {
            builder.setDefaults(Notification.DEFAULT_ALL);
        }

        // Add big picture
        if (bigPictureFileName != null && !"".equals(bigPictureFileName)) {
            Bitmap image = getBitmap(context, bigPictureFileName);
            builder.setStyle(new Notification.BigPictureStyle()
                    .bigPicture(image)
                    .setBigContentTitle(title)
                    .setSummaryText(body));
        }

        builder.setContentTitle(title);
        builder.setContentText(body);

        // A click intent is added only when the context is an Activity, whose class name is
        // recorded for NotificationContentBroadcastReceiver. When the boot receiver reschedules,
        // the context is not an Activity, so those notifications get no content intent.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;

            Intent onClickIntent = new Intent(context, NotificationContentBroadcastReceiver.class);
            onClickIntent.setAction(NotificationContentBroadcastReceiver.ACTION);
            onClickIntent.putExtra("packageName", activity.getPackageName());
            onClickIntent.putExtra("className", activity.getClass().getName());

            // Request code 0 is shared by every notification, so with FLAG_UPDATE_CURRENT this
            // PendingIntent carries the extras of the most recently built notification.
            PendingIntent onClickPendingIntent =
                    PendingIntent.getBroadcast(context, 0, onClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContentIntent(onClickPendingIntent);
        }

        // Automatically dismiss the notification when it is touched
        builder.setAutoCancel(true);

        // Add icons
        try {
            // The small icon is the drawable named notification_small_icon in the app package, and
            // the large icon is the app's own icon. A failure from either only drops the icons.
            builder.setSmallIcon(context.getResources().getIdentifier(
                    "notification_small_icon", "drawable", context.getPackageName()));
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), getIcon(context)));
        } catch (Exception e) {
            Log.w(TAG, "Could not add small or large icon to the notification. Scheduling notification without icon.", e);
        }

        // Add callback for when the notification is swiped away
        Intent intentAction = new Intent(context, NotificationDeleteBroadcastReceiver.class);
        // The dismissal broadcast carries no notification id, and like the click intent it shares
        // request code 0.
        intentAction.setAction(NotificationDeleteBroadcastReceiver.ACTION);
        PendingIntent deletePendingIntent =
                PendingIntent.getBroadcast(context, 0, intentAction, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setDeleteIntent(deletePendingIntent);

        // Channel ids exist only from Android O on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(channelId);
        }

        Notification notification = builder.build();

        // Set on the built object, which older Android versions use. From O on, the channel's
        // sound set in createChannel applies instead.
        if (soundFileName != null && !"".equals(soundFileName)) {
            notification.sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                    File.pathSeparator + File.separator + File.separator +
                    context.getPackageName() + File.separator + "raw" + File.separator +
                    soundFileName);
        }

        return notification;
    }

    /**
     * Loads the named raw resource of the app package.
     */
    private static Bitmap getBitmap(Context context, String fileName) {
        Log.d(TAG, "Bitmap file name: " + fileName);

        InputStream inputStream = context.getResources().openRawResource(context.getResources().getIdentifier(fileName, "raw", context.getPackageName()));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // A sample size of 16 decodes at one sixteenth of the width and height. For example, a
        // 1600x1600 image becomes 100x100, at 4 bytes per pixel with ARGB_8888.
        options.inSampleSize = 16;
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        try {
            inputStream.close();
        } catch (IOException e) {
            // The bitmap is already decoded; a failed close loses nothing.
        }
        return bitmap;
    }

    private static int getIcon(Context context) throws Exception {
        return context.getApplicationInfo().icon;
    }

    /**
     * Enables or disables NotificationBootReceiver in the package manager without killing the app
     * process.
     */
    private static void setReceiverActive(Context context, boolean active) {
        ComponentName receiver = new ComponentName(context, NotificationBootReceiver.class);
        PackageManager pm = context.getPackageManager();

        int componentEnabledState;

        if (active) {
            componentEnabledState = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        } else {
            componentEnabledState = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        }

        pm.setComponentEnabledSetting(receiver,
                componentEnabledState,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Here futureInMillis is the absolute wall-clock time computed in sendNotification. The JSON
     * keys must match those read by NotificationBootReceiver.
     */
    private static void persistNotification(final Context context, final String title, final String body,
                                            final long futureInMillis, final String soundFileName,
                                            final String bigPictureFileName,
                                            final int notificationId, final String channelId) throws Exception {

        String notificationFileName = FILENAME_PREFIX + notificationId + ".json";

        JSONObject notificationJson = new JSONObject();
        notificationJson.put("title", title);
        notificationJson.put("notification", body);
        notificationJson.put("futureInMillis", futureInMillis);
        notificationJson.put("notificationId", notificationId);
        notificationJson.put("soundFileName", soundFileName);
        notificationJson.put("bigPictureFileName", bigPictureFileName);
        notificationJson.put("channelId", channelId);

        File file = getFile(context, notificationFileName);

        // FileWriter truncates an existing file, so rescheduling an id replaces its record.
        Writer writer = new BufferedWriter(new FileWriter(file));
        writer.write(notificationJson.toString());

        writer.close();
    }

    /**
     * Returns one JSONObject per record file, in the order listFiles returns them, or an empty
     * list when nothing has been stored. A file that cannot be read or parsed throws to the
     * caller.
     */
    static List<JSONObject> loadAllNotifications(final Context context) throws Exception {
        List<JSONObject> notifications = new ArrayList<JSONObject>();

        File dir = new File(context.getFilesDir(), "notifications");
        File[] files = findFilesWithPrefix(dir, FILENAME_PREFIX);

        // listFiles returns null while the folder does not exist, i.e. before anything was persisted.
        if (files == null) {
            return notifications;
        }

        for (File file : files) {
            InputStream in = new FileInputStream(file);
            // Read the entire file into a local byte buffer.
            byte[] buffer = new byte[in.available()];
            in.read(buffer);
            in.close();

            // FileWriter uses the platform default charset, which on Android is UTF-8, so decoding
            // as UTF-8 matches.
            String content = new String(buffer, "UTF-8");

            JSONObject notificationJson = new JSONObject(content);
            notifications.add(notificationJson);
        }

        return notifications;
    }

    /**
     * Called by NotificationPublisher after the notification is shown and by cancelNotification.
     * If the file does not exist, delete simply returns false.
     */
    static void removePersistedNotification(Context context, int id) {
        String notificationFileName = FILENAME_PREFIX + id + ".json";
        File fileToDelete = getFile(context, notificationFileName);

        // getFile returns null only when creating the folder or file object threw.
        if (fileToDelete != null) {
            fileToDelete.delete();
        } else {
            Log.w(TAG, "Tried to remove non-existent notification with id: " + id);
        }
    }

    /**
     * Returns null when the folder does not exist.
     */
    private static File[] findFilesWithPrefix(File folder, final String prefix) {
        return folder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.getName().startsWith(prefix);
            }
        });
    }

    /**
     * Creates the notifications folder inside the app's files directory on first use. A single
     * mkdir is enough because getFilesDir already exists.
     */
    private static File getFile(Context context, String fileName) {
        try {
            File notificationsFolder = new File(context.getFilesDir(), "notifications");

            if (!notificationsFolder.exists()) {
                notificationsFolder.mkdir();
            }

            return new File(notificationsFolder, fileName);
        } catch (Exception e) {
            Log.e(TAG, "Error creating file or folder", e);
        }

        return null;
    }
}
