/*
 * Runs a foreground service that listens for GPS fixes and posts an alert when the device moves
 * into a polygon zone it was not in before. A bound client gets the service through LocalBinder
 * and calls startTracking, which posts the ongoing notification and registers
 * LocationUpdateListener with the GPS provider. The listener throttles fixes, keeping lastLocation
 * and lastLocationTime as shared state, and passes each due pair of old and new fixes to
 * checkZoneEntry. That method reports the new fix to the server and, when a response arrives,
 * tests both fixes against the zone list cached in PreferenceStore. stopTracking removes the
 * listener and ends the service.
 */
package com.dalteria.ppm.my.utils.geolocation;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import api.ApiClient;
import api.ApiService;

import app.util.PermissionHelper;
import app.util.PreferenceStore;

import com.google.android.gms.maps.model.LatLng;
import com.dalteria.ppm.my.R;
import com.dalteria.ppm.my.activity.MainActivity;
import com.dalteria.ppm.my.model.Point;
import com.dalteria.ppm.my.model.Zone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.google.gson.reflect.TypeToken;

import com.google.maps.android.PolyUtil;

public class BackgroundLocationService extends Service {
    private final LocalBinder binder = new LocalBinder();

    /**
     * Wall-clock time in milliseconds at which lastLocation was last replaced; the listener
     * measures its 100-second gap from it.
     */
    long lastLocationTime;
    private LocationManager locationManager;
    private LocationUpdateListener listener;
    /**
     * Minimum time between GPS updates asked of LocationManager: 300 * 1000 = 300,000 ms, five
     * minutes. The distance argument is zero, so only time limits updates.
     */
    private int updateIntervalMs = 300 * 1000;
    private final int defaultFlags = 0;
    /**
     * Last fix the listener accepted, null until the first one arrives. checkZoneEntry's parameter
     * of the same name hides this field, so zone checks use the copy the listener passes in.
     */
    Location lastLocation;

    /**
     * Builds the notification that startForeground requires. On Android 8.0 and later it first
     * registers the channel, because a notification there must belong to an existing channel.
     */
    private Notification createForegroundNotification() {
        String NOTIFICATION_CHANNEL_ID = "channel_01";
        String channelName = "MyA Channel";
        NotificationChannel chan;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(chan);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);

        return notificationBuilder.build();
    }

    /**
     * Builds the entry alert, filling the enter_area_notification string with the zone's name.
     * Tapping it opens MainActivity in a fresh task, with an extra naming
     * OccupiedParkingsFragment. Request code 0 with FLAG_UPDATE_CURRENT makes every alert reuse
     * one PendingIntent and update its extras.
     */
    private Notification createZoneNotification(Zone zone) {
        Intent zoneIntent = new Intent(this, MainActivity.class);
        zoneIntent.setAction("com.dalteria.a.my.action.main");
        zoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        zoneIntent.putExtra("FROM_NOTIFICATION", "OccupiedParkingsFragment");

        PendingIntent zonePendingIntent = PendingIntent.getActivity(this, 0, zoneIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        String NOTIFICATION_CHANNEL_ID = "channel_02";
        String channelName = "MyA Enter Area Channel";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        String message = String.format(getApplication().getString(R.string.enter_area_notification), zone.getName());
        // Auto-cancel removes the alert once it is tapped.
        Notification notification = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.myp_notification_icon)  // Set small icon
                .setColor(Color.argb(1, 1, 70, 95))
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getApplication().getString(R.string.app_name))  // Set title
                .setContentText(message)  // Set message
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setVibrate(new long[]{500,500})
                .setContentIntent(zonePendingIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();  // Build the notification

        return notification;
    }

    /**
     * Fetches LocationManager once and keeps it, so repeated startTracking calls reuse it.
     * onDestroy treats a non-null manager as a sign that updates may be registered.
     */
    private void initLocationManager() {
        if (locationManager == null) {
            locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }

    private void checkZoneEntry(Location location, Location lastLocation) {
        // Every checked fix is sent to the server. Only onResponse below compares zones, and
        // the other callback only logs.
        Call<Object> call = ApiClient.createService(ApiService.class).sendLocation(location.getLatitude(), location.getLongitude());
        call.enqueue(new Callback<Object>() {
            @Override
            public void onFailure(Call<Object> call, Throwable t) {
                Log.i("LocationListener", "Location update error");
            }

            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {
                    // A zone check needs a stored user profile, a logged-in state, device info
                    // marked notifiable (value 1) and a cached zone list. If any is missing, the
                    // response is ignored.
                    if (PreferenceStore.getUserProfile() != null && PreferenceStore.isLoggedIn()) {
                        if (PreferenceStore.getDeviceInfo() != null && PreferenceStore.getDeviceInfo().getIsNotifiable() == 1) {
                            if(PreferenceStore.getString("ZONES_LIST") != null) {
                                Type listType = new TypeToken<List<Zone>>() {}.getType();
                                Gson gson =  new Gson();
                                // ZONES_LIST holds a JSON array of Zone. It is parsed again on
                                // every response, so later changes to the cache are picked up.
                                List<Zone> zones = gson.fromJson(PreferenceStore.getString("ZONES_LIST"), listType);

                                Zone refZone = null;
                                Zone currentZone = null;
                                // Both fixes are tested against every zone, and when zones
                                // overlap, the last match in list order wins for each fix. On the
                                // first fix the listener passes the same location twice, so
                                // refZone and currentZone end up as the same zone and no alert
                                // follows.
                                for (Zone zone : zones) {
                                    List<LatLng> zonePoints = new ArrayList<>();
                                    for (Point point : zone.getPoints()) {
                                        zonePoints.add(new LatLng(point.getLatitude(), point.getLongitude()));
                                    }
                                    boolean oldLocationInZone = PolyUtil.containsLocation(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), zonePoints, false);
                                    if (oldLocationInZone) {
                                        refZone = zone;
                                    }
                                    boolean newLocationInZone = PolyUtil.containsLocation(new LatLng(location.getLatitude(), location.getLongitude()), zonePoints, false);
                                    if (newLocationInZone) {
                                        currentZone = zone;
                                    }
                                }

                                // Alerts only on entry: the new fix is inside a zone, and the old
                                // fix was in no zone or in one with a different code. Moving from
                                // zone A to zone B alerts; staying in A or leaving A for open
                                // ground does not.
                                if (currentZone != null && (refZone == null || !currentZone.getCode().equals(refZone.getCode()))) {
                                    NotificationManager notificationManager = (NotificationManager) getApplication()
                                            .getSystemService(Context.NOTIFICATION_SERVICE);

                                    // Without notification permission the entry is dropped
                                    // silently. Id 0 makes each alert replace the previous one.
                                    if (PermissionHelper.hasNotificationPermission(BackgroundLocationService.this)) {
                                        notificationManager.notify(0, createZoneNotification(currentZone));
                                    }
                                }
                            }
                        }
                    }
            }
        });
    }


    public void startTracking() {
        startForeground(12345678, createForegroundNotification());
        initLocationManager();

        listener = new LocationUpdateListener();
        PreferenceStore.getLocationSettings();

        // Without location permission, or without a GPS provider, tracking stops again and the
        // foreground notification goes with it.
        try {

            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    updateIntervalMs /* in milliseconds */, 0 /* in meters */, listener);

        } catch (SecurityException e) {
            stopTracking();
        } catch (IllegalArgumentException exc) {
            stopTracking();
        }
    }

    /**
     * Unregisters the listener through onDestroy, removes the foreground notification and asks the
     * system to stop the service.
     */
    public void stopTracking() {
        onDestroy();
        stopForeground(true);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        Log.i("BackgroundLocationServi", "onCreate");
    }

    /**
     * Removes the listener only if the manager was ever created. Failures, such as a listener that
     * was never set, are logged and ignored so shutdown continues.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (locationManager != null) {
            // try to remove the listeners
            try {
                locationManager.removeUpdates(listener);
            } catch (Exception ex) {
                Log.i("BackgroundLocationServi", "fail to remove location listeners, ignore", ex);
            }
        }
    }

    /**
     * Starting by intent registers nothing; tracking begins only through startTracking.
     * START_NOT_STICKY keeps the system from recreating the service after it kills it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        return START_NOT_STICKY;
    }

    /**
     * Given to clients that bind from the same process, so they can call startTracking and
     * stopTracking directly.
     */
    public class LocalBinder extends Binder {
        public BackgroundLocationService getService() {
            return BackgroundLocationService.this;
        }
    }

    private class LocationUpdateListener implements LocationListener {
        private final String tag = "LocationListener";

        public LocationUpdateListener() {
        }

        /**
         * The first fix is always checked; later ones are checked only once at least 100 seconds
         * have passed since lastLocation was replaced. Other fixes are dropped without changing
         * any state. Elapsed time is truncated to whole seconds, so 99,999 ms gives 99 and is
         * skipped, while 100,000 ms gives 100 and triggers a check.
         */
        @Override
        public void onLocationChanged(Location location) {
            Log.i(tag, "LocationChanged: " + location);
            Location oldLocation = location;
            boolean checkDue = false;

            if (lastLocation == null) {
                checkDue = true;
                lastLocation = location;
                lastLocationTime = System.currentTimeMillis();
            } else if ((TimeUnit.SECONDS.convert(System.currentTimeMillis() - lastLocationTime, TimeUnit.MILLISECONDS) >=
                    TimeUnit.SECONDS.convert(100000, TimeUnit.MILLISECONDS))) {
                checkDue = true;
                // Copies only the latitude and longitude of the previous fix before lastLocation
                // is overwritten, since the zone tests use nothing else.
                oldLocation = new Location("");
                oldLocation.setLatitude(lastLocation.getLatitude());
                oldLocation.setLongitude(lastLocation.getLongitude());

                lastLocation = location;
                lastLocationTime = System.currentTimeMillis();
            }

            if (checkDue) {
                Log.d(tag, "Location changed");
                if (location!=null) {
                    Log.d(tag, "== location != null");
                    checkZoneEntry(location, oldLocation);
                }
            }
        }

        /**
         * Provider changes are only logged; tracking is neither stopped nor restarted.
         */
        @Override
        public void onProviderDisabled(String provider) {
            Log.e(tag, "onProviderDisabled: " + provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.e(tag, "onProviderEnabled: " + provider);
        }

        @Override
        public void onStatusChanged(String provider, int status,
                                    Bundle extras) {
            Log.e(tag, "onStatusChanged: " + status);

        }

    }
}
