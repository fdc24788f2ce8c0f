/*
 * Every accessor opens the PPM_PREFERENCES file through the application context, so it works from
 * any class once PPMApplication has its context. Writes go through apply, which updates the
 * in-memory values at once and saves to disk later, so a read right after a write sees the new
 * value. Session data, role checks, message read flags, flags and counters all share this one
 * file, and clearUserSession removes only the session keys.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalteria.ppm.my.app.PPMApplication;
import com.dalteria.ppm.my.model.DeviceInfo;
import com.dalteria.ppm.my.model.LocationSettings;
import com.dalteria.ppm.my.model.Roles;
import com.dalteria.ppm.my.model.UserProfile;
import com.google.gson.Gson;

import java.util.List;

/**
 * Static access to the app's one preferences file. Objects are kept as JSON strings.
 */
public class PreferenceStore {

    private static SharedPreferences prefs() {
        return PPMApplication.getAppContext().getSharedPreferences("PPM_PREFERENCES", Context.MODE_PRIVATE);
    }

    public static String getString(String key) {
        // A missing key gives null, which the other getters treat as "not set".
        return prefs().getString(key, null);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static void removeValue(String key) {
        prefs().edit().remove(key).apply();
    }

    public static void putList(String key, List<?> list) {
        // Serialises the list into a JSON array string with a new Gson instance each time.
        putString(key, new Gson().toJson(list));
    }

    private static <T> T getObject(String key, Class<T> type) {
        String json = getString(key);
        // A missing key yields null rather than an empty object.
        return json == null ? null : new Gson().fromJson(json, type);
    }

    public static String getAccessToken() {
        return getString("USER_ACCESSTOKEN");
    }

    public static boolean isLoggedIn() {
        // Login state is just the presence of a token, so removing USER_ACCESSTOKEN in
        // clearUserSession is what logs the user out here.
        return getAccessToken() != null;
    }

    public static UserProfile getUserProfile() {
        return getObject("USER_PROFILE", UserProfile.class);
    }

    public static DeviceInfo getDeviceInfo() {
        return getObject("DEVICE_INFO", DeviceInfo.class);
    }

    public static LocationSettings getLocationSettings() {
        return getObject("LOCATION_SETTINGS", LocationSettings.class);
    }

    private static boolean hasRole(String name) {
        UserProfile profile = getUserProfile();
        if (profile == null)
            return false;
        // Names are compared exactly, including case; a null profile gives false for every role.
        for (Roles role : profile.getRoles()) {
            if (name.equals(role.getName()))
                return true;
        }
        return false;
    }

    public static boolean isTicketCollector() {
        return hasRole("ticket_collector");
    }

    public static boolean isParkingController() {
        return hasRole("parking_controller");
    }

    /** Forgets the logged-in user; the message sync date goes too, as the stored messages are deleted on logout. */
    public static void clearUserSession() {
        prefs().edit().remove("USER_ACCESSTOKEN").remove("USER_PROFILE").remove("DEVICE_INFO")
                .remove("LAST_UPDATE_DATE_MESSAGES").apply();
    }

    public static void clearScanList() {
        removeValue("SCAN_LIST");
    }

    public static void clearParkingScanList() {
        removeValue("PARKING_SCAN_LIST");
    }

    public static String getFirstRunFlag() {
        return getString("FIRST_RUN_MESSAGES");
    }

    public static void markFirstRunShown() {
        // Stored as the string "true", so the flag reads null until this is called.
        putString("FIRST_RUN_MESSAGES", "true");
    }

    public static void markMessageRead(Long id) {
        // One boolean key per message id, e.g. id 42 uses MESSAGE_READ_42.
        prefs().edit().putBoolean("MESSAGE_READ_" + id, true).apply();
    }

    public static void markMessageNew(Long id) {
        // Removing the key rather than writing false lets isMessageRead fall back to its default
        // of false.
        removeValue("MESSAGE_READ_" + id);
    }

    public static boolean isMessageRead(Long id) {
        return prefs().getBoolean("MESSAGE_READ_" + id, false);
    }

    public static boolean isSpeakMessageEnabled() {
        return prefs().getBoolean("SPEAK_MESSAGE", false);
    }

    public static void setSpeakMessage(boolean enabled) {
        prefs().edit().putBoolean("SPEAK_MESSAGE", enabled).apply();
    }

    private static int increment(String key) {
        // A missing counter starts from 0, so the first call stores and returns 1.
        int count = prefs().getInt(key, 0) + 1;
        prefs().edit().putInt(key, count).apply();
        return count;
    }

    public static void incrementMessagesCounter() {
        increment("MESSAGES_COUNTER");
    }

    public static int incrementNotificationCounter() {
        return increment("NOTIFICATION_COUNTER");
    }
}
