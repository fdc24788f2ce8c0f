/*
 * Drives ScannerFragment end to end against the stub server. setUp logs in a ticket collector,
 * grants camera and location permissions, sets a last known GPS location and counts played sounds.
 * openFromDrawer builds MainActivity and taps drawer group 1, child 0. scan() takes the camera's
 * place by handing a QR result to handleResult and returns the dialog that follows, which texts()
 * flattens into pipe-separated strings for comparison. The tests cover a valid ticket and its
 * history, rejected codes and the clean action, an expired session over cached lines, and playback
 * and late failures after a pause or after leaving.
 */
package com.dalteria.ppm.my.scan;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dalteria.ppm.my.R;
import com.dalteria.ppm.my.activity.MainActivity;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.screens.ScannerFragment;
import app.util.PreferenceStore;
import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;
import stubs.server.StubServer;
import support.AppTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ScannerFragment as the drawer's ticket child 0 opens it, against the stub server, as a ticket collector. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ScannerFragmentTest {
    /**
     * One stored scan in SCAN_LIST's JSON shape, with scannedAt in seconds; it lets tests check
     * that a new scan is listed before it.
     */
    private static final String OLD_SCAN = "[{\"message\":\"VALID - Daily\",\"code\":\"QR-OLD\",\"scannedAt\":1700000000,\"walletLogs\":[]}]";
    private int sounds;
    private StubServer server;
    /**
     * Static because openFromDrawer is static; each call replaces it, so pause and resume act on
     * the latest activity.
     */
    static ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        AppTestSupport.logIn("collector@example.com", "secret");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.07);
        here.setLongitude(7.68);
        // Scans carry this fix: the valid-ticket test expects 45.07 and 7.68 in what the server
        // receives.
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // Counts every sound that starts playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // A 100 ms clip with no preparation delay; the event at 1 ms counts a sound only once
            // playback advances.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(100, 0);
            info.scheduleEventAtOffset(1, (player, shadow) -> sounds++);
            return info;
        });
    }

    /** Starts MainActivity and clicks a drawer child as a user does. */
    static Fragment openFromDrawer(int group, int child) {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ExpandableListView drawer = main.findViewById(R.id.expandableListView);
        drawer.expandGroup(group);
        // The packed child position is mapped to the flat list position that a tap on that child
        // produces.
        drawer.performItemClick(null, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
        // 300 ms of looper time lets the fragment transaction finish before the frame is queried.
        idle(300);
        return main.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    static void idle(long millis) {
        // Advances the main looper's clock, running everything due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The camera's part: a decoded QR code handed to handleResult; returns the dialog that follows. */
    private static Dialog scan(ScannerFragment scanner, String code) throws InterruptedException {
        // A zbar Result built by hand in QR format and passed straight to handleResult.
        Result result = new Result();
        result.setContents(code);
        result.setBarcodeFormat(BarcodeFormat.QRCODE);
        scanner.handleResult(result);
        // Waits until the latest dialog is no longer a showing ProgressDialog, so the request has
        // ended; idle then lets the result dialog settle.
        AppTestSupport.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
        idle(50);
        return ShadowDialog.getLatestDialog();
    }

    private static String texts(View view) {
        // Any TextView, buttons and edit fields included, adds its text plus a pipe; for example,
        // a message view reading VALID - Daily gives VALID - Daily|.
        if (view instanceof TextView)
            return ((TextView) view).getText() + "|";
        StringBuilder out = new StringBuilder();
        // Walks children depth first, in order; a view that is neither a TextView nor a ViewGroup
        // adds nothing.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    private static void assertCardColour(int colour, Dialog dialog) {
        assertEquals(ContextCompat.getColor(RuntimeEnvironment.getApplication(), colour),
                ((CardView) dialog.findViewById(R.id.card_feedback)).getCardBackgroundColor().getDefaultColor());
    }

    private static String time(long seconds) {
        // Seconds are multiplied by 1000 for Date and formatted in the default time zone, which
        // builds the expected Purchased, Validated and Expires values.
        return new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(seconds * 1000));
    }

    @Test
    public void validTicketIsSentWithLineTimeAndLocationShownListedFirstAndReopenedSilently() throws Exception {
        PreferenceStore.putString("SCAN_LIST", OLD_SCAN);
        ScannerFragment scanner = (ScannerFragment) openFromDrawer(1, 0);
        Spinner lines = scanner.getView().findViewById(R.id.spinner_line);
        // Four spinner entries for the three lines cached in LINES_LIST, so position 2 is L2, the
        // line sent below.
        AppTestSupport.await(() -> lines.getCount() == 4);
        assertEquals("[{\"code\":\"L1\"},{\"code\":\"L2\"},{\"code\":\"L3\"}]", PreferenceStore.getString("LINES_LIST"));
        lines.setSelection(2);

        // In seconds like scanned_at, so the sent time can be bounded between this value and the
        // time of the assertion.
        long before = System.currentTimeMillis() / 1000;
        Dialog result = scan(scanner, "QR-VALID-100");
        JsonObject sent = server.data().getAsJsonArray("scans").get(0).getAsJsonObject();
        assertEquals("L2 45.07 7.68", sent.get("line").getAsString() + " " + sent.get("latitude").getAsString() + " " + sent.get("longitude").getAsString());
        long at = sent.get("scanned_at").getAsLong();
        assertTrue(at >= before && at <= System.currentTimeMillis() / 1000);

        assertEquals("VALID - Urban 90 minutes|", texts(result.findViewById(R.id.message)));
        assertCardColour(R.color.colorAccent, result);
        // A valid ticket plays exactly one sound.
        assertEquals(1, sounds);
        assertEquals("Ticket|Urban 90 minutes|Purchased|" + time(1790000000) + "|Validated|" + time(1790000100) + "|Expires|"
                + time(4102444800L) + "|Consumer|Giulia Neri (F) 10/04/1992|", texts(result.findViewById(R.id.scan_info)));
        // The server appends the new scan to the wallet's log; the dialog lists it first.
        assertEquals(time(at) + "|scan|valid|" + time(1790000100) + "|validation|valid|", texts(result.findViewById(R.id.historical)));

        RecyclerView list = scanner.getView().findViewById(R.id.last_scan_list);
        // Two rows, this scan and OLD_SCAN, with the new one first both in the list and in
        // SCAN_LIST.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("QR-VALID-100|VALID - Urban 90 minutes|" + time(at) + "|", texts(list.getChildAt(0)));
        assertTrue(PreferenceStore.getString("SCAN_LIST").startsWith("[{\"message\":\"VALID - Urban 90 minutes\",\"code\":\"QR-VALID-100\""));

        // Reopening from the list shows a new dialog with the same message, and the count stays 1
        // because no sound plays again.
        list.getChildAt(0).performClick();
        idle(300);
        Dialog reopened = ShadowDialog.getLatestDialog();
        assertNotSame(result, reopened);
        assertEquals("VALID - Urban 90 minutes|", texts(reopened.findViewById(R.id.message)));
        assertEquals(1, sounds);
    }

    @Test
    public void notValidCodesGetTheErrorDialogAndAreNotListed_cleanEmptiesListAndStore() throws Exception {
        PreferenceStore.putString("SCAN_LIST", OLD_SCAN);
        ScannerFragment scanner = (ScannerFragment) openFromDrawer(1, 0);
        MainActivity main = (MainActivity) scanner.getActivity();
        // Waits until the lines request has ended before scanning.
        AppTestSupport.await(() -> PreferenceStore.getString("LINES_LIST") != null);
        // An expired ticket and an unknown code get the same treatment.
        for (String code : new String[]{"QR-EXPIRED-101", "NO-SUCH-CODE"}) {
            Dialog error = scan(scanner, code);
            assertTrue(texts(error.findViewById(R.id.message)).startsWith("NOT VALID"));
            assertCardColour(R.color.amaranth, error);
            assertEquals(View.GONE, error.findViewById(R.id.card_info).getVisibility());
        }
        // Each rejected code plays a sound, but neither is listed or stored, so only OLD_SCAN
        // remains.
        assertEquals(2, sounds);
        assertEquals(1, ((RecyclerView) scanner.getView().findViewById(R.id.last_scan_list)).getAdapter().getItemCount());
        assertEquals(OLD_SCAN, PreferenceStore.getString("SCAN_LIST"));

        // Clean clears SCAN_LIST and replaces the fragment; the fresh one shows an empty list and
        // the no_scan view.
        shadowOf(main).clickMenuItem(R.id.action_clean);
        idle(50);
        assertNull(PreferenceStore.getString("SCAN_LIST"));
        Fragment fresh = main.getSupportFragmentManager().findFragmentById(R.id.frame);
        assertNotSame(scanner, fresh);
        assertEquals(0, ((RecyclerView) fresh.getView().findViewById(R.id.last_scan_list)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, fresh.getView().findViewById(R.id.no_scan).getVisibility());
    }

    @Test
    public void expiredSessionShowsTheServerTextOverCachedLines_otherFailuresTheGenericToast() throws Exception {
        PreferenceStore.putString("LINES_LIST", "[{\"code\":\"C9\"}]");
        // The stub server answers this token with the expired-session text.
        PreferenceStore.putString("USER_ACCESSTOKEN", "expired-token");
        ScannerFragment scanner = (ScannerFragment) openFromDrawer(1, 0);
        String expired = "Your session has expired: please log in again.|";
        AppTestSupport.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        // The message is found under android.R.id.message, not in the custom result layout.
        assertEquals(expired, texts(ShadowDialog.getLatestDialog().findViewById(android.R.id.message)));
        Spinner lines = scanner.getView().findViewById(R.id.spinner_line);
        // The cached line still fills the spinner after the failed request: the extra first entry
        // plus C9.
        assertEquals(2, lines.getCount());
        assertEquals("C9", lines.getItemAtPosition(1));

        // The scan meets the same expired-session text and adds nothing to the list.
        assertEquals(expired, texts(scan(scanner, "QR-VALID-100").findViewById(android.R.id.message)));
        assertEquals(0, ((RecyclerView) scanner.getView().findViewById(R.id.last_scan_list)).getAdapter().getItemCount());

        // With the server stopped, the failure is not a session error, so the generic_error toast
        // appears and SCAN_LIST stays empty.
        server.stop();
        scan(scanner, "QR-VALID-100");
        AppTestSupport.await(() -> scanner.getString(R.string.generic_error).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(PreferenceStore.getString("SCAN_LIST"));
    }

    @Test
    public void soundsStillPlayAfterAPause_linesFailingAfterLeavingAreDropped() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ScannerFragment scanner = (ScannerFragment) openFromDrawer(1, 0);
        // As on a device: a player started in the wrong state plays nothing.
        players.forEach(player -> player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        // A pause and resume before scanning; one sound must still play.
        controller.pause().resume();
        scan(scanner, "QR-VALID-100");
        assertEquals(1, sounds);

        // A second openFromDrawer builds a new activity whose line request is held; it then goes
        // home and the socket is closed, so the request fails after the fragment has left.
        ServerSocket held = AppTestSupport.holdRequests();
        AppTestSupport.openHome(openFromDrawer(1, 0).getActivity());
        held.close();
        AppTestSupport.runFor(1000); // the failure reaches a fragment that has left, and no crash follows
    }
}
