/*
 * Exercises the Info screen opened from MainActivity's drawer against StubServer. setUp logs in
 * and routes binding of BackgroundLocationService to a created instance so tracking can be
 * observed; helpers open the screen, tap rows, type a device name and read the rows as text, and
 * setUdid sets the ANDROID_ID the device is known by. The tests cover naming a device, an empty
 * name, a device the server has no data for, and a reply that arrives after the screen was left.
 */
package com.dalteria.ppm.my.info;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dalteria.ppm.my.R;
import com.dalteria.ppm.my.activity.MainActivity;
import com.dalteria.ppm.my.activity.deleteaccount.DeleteAccountActivity;
import com.dalteria.ppm.my.utils.geolocation.BackgroundLocationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.util.PreferenceStore;
import stubs.server.StubServer;

import java.net.ServerSocket;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.AppTestSupport.await;
import static support.AppTestSupport.describe;
import static support.AppTestSupport.holdRequests;
import static support.AppTestSupport.logIn;
import static support.AppTestSupport.openHome;
import static support.AppTestSupport.runFor;
import static support.AppTestSupport.startServer;

@RunWith(RobolectricTestRunner.class)
public class InfoFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private BackgroundLocationService service;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        logIn("controller@example.com", "secret");
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        service = Robolectric.buildService(BackgroundLocationService.class).create().get();
        // Any bindService to this component gets the test's service binder, so the app talks to
        // the same instance the test checks.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BackgroundLocationService.class), service.onBind(null));
    }

    /** Info opened from the drawer's last group; returns its rows. */
    private RecyclerView openInfo() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExpandableListView drawer = main.findViewById(R.id.expandableListView);
        // Info sits under the drawer's last group, index count minus one; idling 300 ms lets the
        // fragment appear.
        drawer.expandGroup(drawer.getExpandableListAdapter().getGroupCount() - 1);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        return main.findViewById(R.id.info_list);
    }

    /**
     * Row positions: 0 version, 1 device name, 2 delete account, as the first test's text shows.
     */
    private static void tapRow(RecyclerView list, int position) {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private AlertDialog enterName(RecyclerView list, String name) {
        tapRow(list, 1);
        // The latest dialog is the name dialog that tapping row 1 opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.device_name)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    private void setUdid(String udid) {
        // The server tells devices apart by this id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, udid);
    }

    private int gpsListeners() {
        return shadowOf(app.getSystemService(LocationManager.class))
                .getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size();
    }

    private String rows() {
        // Looked up again and read after 100 ms of idling, so pending updates are shown.
        RecyclerView list = main.findViewById(R.id.info_list);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        return describe(list);
    }

    @Test
    public void namesDeviceThenTracksAndLinks() throws Exception {
        setUdid("udid-tracked"); // a device the server marks localizable
        RecyclerView list = openInfo();
        // describe lists every TextView as its class and text; before naming, the device name row
        // shows Insert and the delete row an empty value.
        assertEquals("AppCompatTextView: \"Version\"\nAppCompatTextView: \"1.0\"\n"
                + "AppCompatTextView: \"Device name\"\nAppCompatTextView: \"Insert\"\n"
                + "AppCompatTextView: \"Delete account\"\nAppCompatTextView: \"\"\n", describe(list));

        enterName(list, "Tablet A");
        // Registration and the info request are asynchronous; tracking has begun once a GPS
        // listener exists.
        await(() -> gpsListeners() == 1);
        assertEquals("Tablet A", PreferenceStore.getDeviceInfo().getDeviceName());
        // Naming a localizable device starts the service.
        assertEquals(service.getClass().getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(rows().contains("\"Device name\"\nAppCompatTextView: \"Tablet A\""));

        // Row 2 opens DeleteAccountActivity; the logo opens the site address from resources with
        // ACTION_VIEW.
        tapRow(main.findViewById(R.id.info_list), 2);
        assertEquals(DeleteAccountActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.logo).performClick();
        Intent site = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(app.getString(R.string.dalteria_site), site.getDataString());
    }

    @Test
    public void emptyNameKeepsDialogOpenAndSendsNothing() throws Exception {
        setUdid("udid-new");
        AlertDialog dialog = enterName(openInfo(), "");
        // The dialog stays up, so the name can still be typed.
        assertTrue(dialog.isShowing());
        assertSame(dialog, ShadowDialog.getLatestDialog()); // no progress dialog: no request
        // Nothing was registered under this id.
        assertFalse(server.data().getAsJsonObject("devices").has("udid-new"));
    }

    @Test
    public void noDeviceDataForgetsStoredInfoAndStopsTracking() throws Exception {
        setUdid("udid-new");
        // A stored, localizable entry with an empty name, so tracking runs before the new name is
        // sent.
        PreferenceStore.putString("DEVICE_INFO", "{\"deviceName\":\"\",\"isLocalizable\":1}");
        service.startTracking();
        enterName(openInfo(), "Phone X");
        // Registered; then the info request (held back by the idle main looper) comes from a
        // device the server has no data for.
        while (!server.data().getAsJsonObject("devices").has("udid-new"))
            Thread.sleep(20);
        // Switching the id now makes the follow-up info request come from an unknown device.
        setUdid("udid-unknown");
        // Both the stored info and the GPS listener are gone.
        await(() -> PreferenceStore.getDeviceInfo() == null && gpsListeners() == 0);
        // The row falls back to Insert.
        assertTrue(rows().contains("\"Device name\"\nAppCompatTextView: \"Insert\""));
    }

    @Test
    public void deviceInfoFailingAfterLeavingIsDropped() throws Exception {
        setUdid("udid-new");
        enterName(openInfo(), "Phone X");
        // Polls real time until the server has stored the registration.
        while (!server.data().getAsJsonObject("devices").has("udid-new"))
            Thread.sleep(20);
        ServerSocket held = holdRequests(); // the info request that follows the registration waits
        // Waits until the latest dialog has closed, then leaves for home while the info request is
        // still held.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        openHome(main);
        // Closing the held socket makes the waiting request fail.
        held.close();
        runFor(1000); // the failure reaches a fragment that has left, and no crash follows
    }
}
