package app.util;

import com.onesignal.OneSignal;

/**
 * Links the push subscription to the logged-in user's id.
 */
public class ExternalUserIdHelper {

    public static void setExternalUserId(Long userId) {
        OneSignal.setExternalUserId(String.valueOf(userId));
    }

    public static void removeExternalUserId() {
        OneSignal.removeExternalUserId();
    }
}
