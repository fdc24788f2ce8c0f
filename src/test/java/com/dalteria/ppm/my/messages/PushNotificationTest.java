/*
 * Passes FCM intents to OneSignal's FCMBroadcastReceiver, lets the work it schedules run, and then
 * checks what the app's handler did. A push with data is saved as a Message, counted, badged and
 * shown as the app's own notification, whose tap opens MainActivity and then
 * MessageDetailActivity. A push without data leaves no message and no notification. setUp installs
 * a WorkManager bound to this test's application. receive blocks until the unique work named after
 * the push id has finished and every looper is idle.
 */
package com.dalteria.ppm.my.messages;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import app.util.PreferenceStore;

import com.dalteria.ppm.my.activity.MainActivity;
import com.dalteria.ppm.my.activity.MessageDetailActivity;
import com.dalteria.ppm.my.app.PPMApplication;
import com.dalteria.ppm.my.model.Message;
import com.onesignal.FCMBroadcastReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import support.AppTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Pushes go in where the push SDK takes them from Firebase, and reach the app's handler as on a device. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    /**
     * The app's preferences file, read directly to check the counters the handler writes.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("PPM_PREFERENCES", 0);

    @Before
    public void setUp() {
        // A WorkManager of this test's application (one made in an earlier test would stay), taking
        // Robolectric's process for the app's main one; otherwise it runs no work.
        Configuration work = new Configuration.Builder().setDefaultProcessName(app.getPackageName()).build();
        // setDelegate makes WorkManager.getInstance, which receive calls, return this instance.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, work, new WorkManagerTaskExecutor(work.getTaskExecutor())));
        // Recent Android versions need this permission before an app may post notifications.
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
    }

    @Test
    public void pushWithDataIsStoredCountedBadgedAndShown() throws Exception {
        // A home launcher that takes badge counts by broadcast (ShortcutBadger's default way).
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = launcher.resolvePackageName = "fr.neamar.kiss";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), launcher);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("me.leolin.shortcutbadger.BADGE_COUNT_UPDATE"), launcher);
        // Marked as read beforehand, so the test can see the incoming push make id 42 unread
        // again.
        PreferenceStore.markMessageRead(42L);

        // The leading comma splices this text into the custom JSON right after the i field. Key a
        // carries the app's payload: id, title, type, page URL and a date in epoch seconds.
        receive(",\"a\":{\"pushNotificationId\":42,\"pushNotificationTitle\":\"Strike\",\"pushNotificationType\":\"news\","
                + "\"pushNotificationURL\":\"https://service.example/app/messages/42\",\"pushNotificationDate\":1760000000}");

        Message stored = PPMApplication.getDaoSession().getMessageDao().load(42L);
        assertEquals("Strike https://service.example/app/messages/42 1760000000", stored.getTitle() + " " + stored.getUrl() + " " + stored.getDate());
        assertFalse(PreferenceStore.isMessageRead(42L));
        // Both counters start from zero in each test, so a single push leaves each at 1.
        assertEquals(1, prefs.getInt("MESSAGES_COUNTER", 0));
        assertEquals(1, prefs.getInt("NOTIFICATION_COUNTER", 0));
        // The badge broadcast is the one carrying badge_count, and its value matches the single
        // new message.
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> i.hasExtra("badge_count"))
                .findFirst().get().getIntExtra("badge_count", 0));
        // Only the app's notification: the SDK's own was suppressed by completing with null.
        assertEquals(1, shadowOf(notifications).size());
        // The notification is posted under the push id, 42.
        Notification shown = shadowOf(notifications).getNotification(42);
        assertEquals("Strike tomorrow", shadowOf(shown).getContentText());
        // The content intent holds two intents, MainActivity first and the detail second, so the
        // detail opens on top of the main screen.
        Intent[] opens = shadowOf(shown.contentIntent).getSavedIntents();
        assertEquals(MainActivity.class.getName(), opens[0].getComponent().getClassName());
        assertEquals(MessageDetailActivity.class.getName(), opens[1].getComponent().getClassName());
        assertEquals(42L, opens[1].getLongExtra("MESSAGE_ID", 0));
        assertEquals("https://service.example/app/messages/42", opens[1].getStringExtra("MESSAGE_URL"));
    }

    @Test
    public void pushWithoutDataIsNeitherStoredNorShown() throws Exception {
        receive("");

        // A push without app data adds no database row and leaves the counter untouched.
        assertEquals(0, PPMApplication.getDaoSession().getMessageDao().count());
        assertEquals(0, prefs.getInt("MESSAGES_COUNTER", 0));
        // Nothing from the SDK either: the event was completed with null.
        assertEquals(0, shadowOf(notifications).size());
    }

    /** An FCM message as the SDK gets it; returns once its worker has run and the SDK's 25 s display timeout is past. */
    private void receive(String data) throws Exception {
        // A fresh id for each push. It is also the unique work name looked up below.
        String id = UUID.randomUUID().toString();
        // The extras follow an FCM data message: custom holds the SDK's JSON with id i plus any
        // app data, alert and title give the visible text, and google.message_id and from are what
        // FCM attaches.
        new FCMBroadcastReceiver().onReceive(app, new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("custom", "{\"i\":\"" + id + "\"" + data + "}").putExtra("alert", "Strike tomorrow")
                .putExtra("title", "MyP").putExtra("google.message_id", "0:" + id).putExtra("from", "123"));
        AppTestSupport.await(() -> {
            try {
                // get() blocks on the future. Any exception while the work is not yet visible just
                // means checking again.
                List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(id).get();
                return !work.isEmpty() && work.get(0).getState().isFinished();
            } catch (Exception e) {
                return false;
            }
        });
        // Advancing the main clock 30 seconds passes the 25 s display timeout, so anything
        // scheduled for then has run. Each remaining looper is then drained of its queue.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        for (Looper looper : ShadowLooper.getAllLoopers())
            shadowOf(looper).idle();
    }
}
