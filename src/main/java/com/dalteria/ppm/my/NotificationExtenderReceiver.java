/*
 * Handles push messages delivered through OneSignal. Each incoming notification's additional data
 * is parsed with Gson into a PushNotification, stored as a Message through the DAO session, and
 * counted in PreferenceStore. Only messages whose type string is non-empty also raise the launcher
 * badge and get a locally built notification that opens MainActivity with MessageDetailActivity on
 * top. The parsed object lives in an instance field that remoteNotificationReceived fills before
 * saveMessage reads it, so saveMessage depends on that order. The OneSignal event is completed
 * with null in every case, so OneSignal itself never displays the notification.
 */
package com.dalteria.ppm.my;

import me.leolin.shortcutbadger.ShortcutBadger;
import app.util.PermissionHelper;
import app.util.PreferenceStore;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.dalteria.ppm.my.activity.MainActivity;
import com.dalteria.ppm.my.activity.MessageDetailActivity;
import com.dalteria.ppm.my.app.PPMApplication;
import com.dalteria.ppm.my.model.Message;
import com.dalteria.ppm.my.model.PushNotification;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;

import org.json.JSONObject;

/**
 * Registered as OneSignal's remote notification handler; the pushNotification field is overwritten
 * on each received event, and set to null when the event carries no additional data.
 */
public class NotificationExtenderReceiver implements OneSignal.OSRemoteNotificationReceivedHandler {

    /** Push notification currently being handled */
    PushNotification pushNotification = null;


    /**
     * Show notification
     * @param context App context
     * @param pushNotification Object with notification
     */
    public static void showNotification(Context context, PushNotification pushNotification) {

        // The id serves both as the PendingIntent request code and as the notification id, so a
        // repeated id reuses the same intent slot and replaces the earlier notification; intValue
        // truncates ids outside the int range.
        int notificationId = pushNotification.getPushNotificationId().intValue();


        Intent messageDetailIntent = new Intent(context, MessageDetailActivity.class);

        messageDetailIntent.putExtra("MESSAGE_ID", pushNotification.getPushNotificationId());
        messageDetailIntent.putExtra("MESSAGE_URL", pushNotification.getPushNotificationURL());


        Intent mainIntent = new Intent(context, MainActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Both activities are launched as one stack with MainActivity below MessageDetailActivity,
        // so leaving the detail screen lands on the main screen instead of closing the app.
        Intent[] notificationIntents = new Intent[] {mainIntent, messageDetailIntent};


        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, so a repeated id carries the newest URL.
        PendingIntent contentIntent = PendingIntent.getActivities(context, notificationId, notificationIntents, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26; the "default" id must match the id given to the builder
        // below, and recreating an existing channel does not change its importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("default", "channel", NotificationManager.IMPORTANCE_HIGH);

            notificationChannel.setDescription("channel");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.argb(1, 1, 70, 95));
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{500, 500});

            notificationManager.createNotificationChannel(notificationChannel);
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "default");

        mBuilder.setSmallIcon(R.drawable.myp_notification_icon)
                .setColor(Color.argb(1, 1, 70, 95))
                .setWhen(System.currentTimeMillis())
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(pushNotification.getBody())
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setVibrate(new long[]{500, 500})
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH);


        // Without notification permission the notification is built but never posted; when called
        // from remoteNotificationReceived the message has already been saved.
        if (PermissionHelper.hasNotificationPermission(context)) {
            notificationManager.notify(notificationId, mBuilder.build());
        }

    }


    /** Save the message to db */
    private void saveMessage() {

        // Reads the instance field, so it must only run after remoteNotificationReceived has set a
        // non-null pushNotification.
        final Message message = new Message();

        message.setTitle(pushNotification.getPushNotificationTitle());
        message.setDate(pushNotification.getPushNotificationDate());
        message.setId(pushNotification.getPushNotificationId());
        message.setUrl(pushNotification.getPushNotificationURL());


        // insertOrReplace overwrites a stored message with the same primary key instead of adding
        // a duplicate row.
        PPMApplication.getDaoSession().getMessageDao().insertOrReplace(message);

        PreferenceStore.markMessageNew(message.getId());
    }


    @Override
    public void remoteNotificationReceived(Context context, OSNotificationReceivedEvent notificationReceivedEvent) {

        OSNotification notification = notificationReceivedEvent.getNotification();

        JSONObject jsonObject = notification.getAdditionalData();

        // Without additional data nothing is parsed and the whole save, badge and display path
        // below is skipped.
        pushNotification = jsonObject != null
                ? new Gson().fromJson(jsonObject.toString(), PushNotification.class) : null;


        if (pushNotification != null) {

            // Title and body come from the visible OneSignal payload and replace any values parsed
            // from the additional data; the body becomes the text of the local notification.
            pushNotification.setTitle(notification.getTitle());
            pushNotification.setBody(notification.getBody());

            // Save the message to the database

            PreferenceStore.incrementMessagesCounter();

            saveMessage();


            // Update notifications badge

            if (pushNotification.getPushNotificationType().length() > 0) {

                // The badge is set to whatever value incrementNotificationCounter returns.
                ShortcutBadger.applyCount(PPMApplication.getAppContext(), PreferenceStore.incrementNotificationCounter());

                // Show notification

                showNotification(PPMApplication.getAppContext(), pushNotification);
            }

        }

        // Suppress the default OneSignal notification
        notificationReceivedEvent.complete(null);

    }



}
