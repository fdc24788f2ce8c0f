/*
 * Drives BackgroundLocationService with GPS locations fed to its listener and checks what reaches
 * StubServer and the notification manager. setUp logs in, stores the server's zones under
 * ZONES_LIST and creates the service; each test writes DEVICE_INFO before startTracking, and its
 * isNotifiable flag decides whether zone entries are notified. The helper advances the main
 * looper's clock before each location to test the 100 s spacing of sent locations.
 */
package com.dalteria.ppm.my.info;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.dalteria.ppm.my.activity.MainActivity;
import com.dalteria.ppm.my.utils.geolocation.BackgroundLocationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;

import api.ApiClient;
import api.ApiService;
import app.util.PreferenceStore;
import stubs.server.StubServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.AppTestSupport.await;
import static support.AppTestSupport.logIn;
import static support.AppTestSupport.startServer;

/** The service's package instrumented, so its System.currentTimeMillis follows the looper's clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.dalteria.ppm.my.utils.geolocation")
public class BackgroundLocationServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private BackgroundLocationService service;
    private ShadowLocationManager gps;

    @Before
    public void setUp() throws Exception {
        // The server starts first so the login and zone requests have something to answer.
        server = startServer();
        logIn("controller@example.com", "secret");
        // execute() runs the zone request synchronously, so the zones are stored before the
        // service is created.
        PreferenceStore.putList("ZONES_LIST", ApiClient.createService(ApiService.class).getZones().execute().body().getData());
        // Granted before create, so the service may request GPS updates and post notifications.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        service = Robolectric.buildService(BackgroundLocationService.class).create().get();
        gps = shadowOf(app.getSystemService(LocationManager.class));
    }

    /** A GPS fix after the given seconds, straight to the listener (minTime is a hint before API 31). */
    private void fix(int afterSeconds, double lat, double lon) {
        // Moves the main looper's clock, which the service reads as the current time; two calls 50
        // s apart put the second location 100 s after the first.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(afterSeconds));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // get(0) is the listener registered by startTracking; with tracking stopped the list is
        // empty and this throws.
        gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).get(0).onLocationChanged(location);
    }

    private int recordedLocations() {
        return server.data().getAsJsonArray("locations").size();
    }

    private Notification zoneNotification() {
        // Notification id 0; null until the service posts one.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
    }

    @Test
    public void sendsFixesAtMostEvery100sAndNotifiesZoneEntry() throws Exception {
        PreferenceStore.putString("DEVICE_INFO", "{\"deviceName\":\"Tablet 1\",\"isLocalizable\":1,\"isNotifiable\":1}");
        service.startTracking();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // 300000 ms is 300 s, longer than the 100 s spacing, because the interval is only a hint
        // and locations can arrive sooner.
        assertEquals(300000, gps.getLegacyLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());

        fix(0, 45.05, 6.95); // outside every zone: sent, no notification
        // The upload is asynchronous, so wait until the server has stored it.
        await(() -> recordedLocations() == 1);
        fix(50, 45.25, 7.25); // inside Stazione, but only 50 s later: neither sent nor checked
        fix(50, 45.05, 7.05); // 100 s after the last checked fix (outside): entering Centro
        await(() -> zoneNotification() != null);
        // The first and third locations were sent; the second was dropped.
        assertEquals(2, recordedLocations());
        assertEquals("You entered the zone Centro", zoneNotification().extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(zoneNotification().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("OccupiedParkingsFragment", open.getStringExtra("FROM_NOTIFICATION"));

        // Stopping removes the GPS listener, leaves the foreground and stops the service itself.
        service.stopTracking();
        assertEquals(0, gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void notNotifiableDeviceSendsButDoesNotNotify() throws Exception {
        // isNotifiable 0 with isLocalizable 1: locations are still sent, but no entry notification
        // may follow.
        PreferenceStore.putString("DEVICE_INFO", "{\"deviceName\":\"Phone 2\",\"isLocalizable\":1,\"isNotifiable\":0}");
        service.startTracking();
        fix(0, 45.05, 6.95);
        fix(100, 45.25, 7.25); // entering Stazione
        await(() -> recordedLocations() == 2);
        for (int i = 0; i < 25; i++, Thread.sleep(20)) // the server's answer reaches the main looper
            shadowOf(getMainLooper()).idle();
        // Only meaningful after the idle loop above, which gives a late notification time to
        // appear.
        assertNull(zoneNotification());
    }
}
