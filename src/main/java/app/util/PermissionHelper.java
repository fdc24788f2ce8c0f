/*
 * Static wrappers over ContextCompat.checkSelfPermission that report whether location and
 * notification permissions are held right now; they only check and never request.
 */
package app.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

/**
 * Runtime permission checks.
 */
public class PermissionHelper {

    private static boolean granted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Both coarse and fine location. */
    public static boolean hasLocationPermissions(Context context) {
        // Returns false if only coarse was granted, e.g. when the user picks approximate location.
        return granted(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                && granted(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** POST_NOTIFICATIONS exists from API 33; before it notifications need no permission. */
    public static boolean hasNotificationPermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || granted(context, Manifest.permission.POST_NOTIFICATIONS);
    }
}
