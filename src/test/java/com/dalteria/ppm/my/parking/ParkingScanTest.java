/*
 * Drives the parking check screen end to end under Robolectric against the stub server. setUp
 * starts the server, logs in a warden, grants camera and location permissions and counts played
 * sounds; each test then calls open() to build MainActivity and reach ParkingScanFragment through
 * the drawer. open() refreshes the shared fields screen, zones, plate and check, so submit() and
 * any direct view access only work after it, and each later open() leaves older references
 * pointing at the previous screen. submit() picks a zone, types a plate, taps check and returns
 * the answering dialog, which text(), colour() and parkings() read.
 */
package com.dalteria.ppm.my.parking;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dalteria.ppm.my.R;
import com.dalteria.ppm.my.activity.MainActivity;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedConstruction;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.screens.ParkingScanFragment;
import app.util.PreferenceStore;
import stubs.server.StubServer;
import support.AppTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

/** The parking check, as a parking controller, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ParkingScanTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    /**
     * Fields are set when the test instance is built, before setUp, so network holds the active
     * network Robolectric reports at that moment; a test that sets it to null restores it from
     * here.
     */
    private final NetworkInfo network = connectivity.getActiveNetworkInfo();
    /**
     * Replaced by every open(), so pause and resume act on the activity of the latest open().
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * Incremented by the event scheduled in setUp, once for each player that plays past its first
     * millisecond; tests assert its exact count.
     */
    private int sounds;
    private StubServer server;
    private ParkingScanFragment screen;
    private Spinner zones;
    private EditText plate;
    private View check;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        AppTestSupport.logIn("warden@example.com", "secret");
        // Granted on the application before any activity is built, so permission checks made while
        // the screen opens find camera and location already granted.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Counts every sound that starts playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Each source gets a 100 ms duration and no preparation delay; the event at offset 1
            // ms fires only once playback has advanced, so a player that is created but never
            // plays adds nothing.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(100, 0);
            info.scheduleEventAtOffset(1, (player, shadow) -> sounds++);
            return info;
        });
    }

    @Test
    public void checksPlateInChosenZoneKeepsHistoryAndCleansIt() throws Exception {
        open();
        // under Robolectric the recognizer is not operational, and the screen says so
        assertEquals("Text recognizer could not be set up on your device",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // Three spinner entries: position 0 is not a zone (with one cached zone, that zone sits at
        // position 1), so the stub server's two zones fill positions 1 and 2.
        AppTestSupport.await(() -> zones.getCount() == 3);
        assertEquals("Stazione", zones.getItemAtPosition(2));
        // The zone list is also cached as JSON under ZONES_LIST, which a later open shows when the
        // zone request fails.
        assertTrue(PreferenceStore.getString("ZONES_LIST").contains("\"name\":\"Stazione\""));

        // Typed in lower case; the field ends up upper-cased, and both the stored scan and the
        // dialog title use AB123CD.
        View result = submit(1, "ab123cd");
        assertEquals("AB123CD", plate.getText().toString());
        assertEquals("Parking active for this zone", text(result, R.id.message));
        // colorAccent marks a parking active in the chosen zone; the other outcomes use
        // holo_orange_light and amaranth, as the server-results test checks.
        assertEquals(ContextCompat.getColor(app, R.color.colorAccent), colour(result));
        assertEquals("Last parkings of AB123CD", text(result, R.id.info_parking));
        assertEquals("Centro,Stazione", parkings(result));

        assertTrue(PreferenceStore.getString("PARKING_SCAN_LIST").contains("\"scanned_license_plate\":\"AB123CD\""));
        // Opens the history of checks, which holds one row for the single check made so far.
        main.findViewById(R.id.last_scan).performClick();
        RecyclerView history = screen.getView().findViewById(R.id.last_scan_list);
        AppTestSupport.await(() -> history.getChildCount() == 1);
        // Kept so the assertion below can tell a newly shown dialog from the result dialog still
        // recorded as latest.
        Dialog first = ShadowDialog.getLatestDialog();
        history.getChildAt(0).performClick();
        // Lets the dialog opened by the row click appear before it is compared.
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        assertNotSame(first, ShadowDialog.getLatestDialog());
        assertEquals("Last parkings of AB123CD", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.info_parking));

        // The clean action empties the stored history and swaps in a new ParkingScanFragment, so
        // the old screen reference goes stale and no_scan is read from the fresh one.
        shadowOf(main).clickMenuItem(R.id.action_clean);
        ShadowLooper.idleMainLooper();
        assertNull(PreferenceStore.getString("PARKING_SCAN_LIST"));
        ParkingScanFragment fresh = (ParkingScanFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame);
        assertNotSame(screen, fresh);
        assertEquals(View.VISIBLE, fresh.getView().findViewById(R.id.no_scan).getVisibility());
    }

    @Test
    public void emptyPlateOrZoneKeepsCheckDisabledAndOfflineToasts() throws Exception {
        // Offline from the first open, so no zones reach the spinner.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        open(); // no zones known yet: the button is as the layout has it
        // With both inputs empty, the tap reports both missing fields in one dialog, one per line.
        check.performClick();
        assertEquals("Enter the license plate.\nSelect a zone.",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        plate.setText("AB123CD");
        // A plate alone does not enable the button while there is no zone, and empty_zone_error
        // stays shown.
        assertFalse(check.isEnabled());
        assertEquals(View.VISIBLE, screen.getView().findViewById(R.id.empty_zone_error).getVisibility());

        // Back online, a second open() builds a new activity whose screen loads the three entries;
        // zones, plate and check now point at that screen.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        open();
        AppTestSupport.await(() -> zones.getCount() == 3);
        assertFalse(check.isEnabled());
        // A zone without a plate leaves check disabled; the button follows both inputs and turns
        // off again when the plate is cleared.
        zones.setSelection(1);
        ShadowLooper.idleMainLooper();
        assertFalse(check.isEnabled());
        plate.setText("AB123CD");
        assertTrue(check.isEnabled());
        plate.setText("");
        assertFalse(check.isEnabled());
        plate.setText("AB123CD");
        // Connectivity is dropped after the button was enabled, so the tap itself finds no network
        // and answers with the toast below.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        check.performClick();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void detectionsFillTheFirstPlateInReadingOrder() throws Exception {
        TextRecognizer recognizer = mock(TextRecognizer.class);
        // The mocked recognizer reports operational, so the screen takes the device path and
        // registers a processor.
        when(recognizer.isOperational()).thenReturn(true); // as on a device with the OCR module
        // mockConstruction makes every TextRecognizer.Builder created inside the try return the
        // mock from build(); open() must run inside it, because the construction mock ends when
        // the block closes.
        try (MockedConstruction<TextRecognizer.Builder> builders = mockConstruction(TextRecognizer.Builder.class,
                (builder, context) -> when(builder.build()).thenReturn(recognizer))) {
            open();
        }
        // The fragment itself is the recognizer's processor, so the test can hand it detections
        // directly.
        verify(recognizer).setProcessor(screen);
        View tryAgain = screen.getView().findViewById(R.id.try_again);
        // A single block reading AB 12 CD leaves the plate field empty and try_again hidden.
        screen.receiveDetections(detections(block(10, 0, "AB 12 CD")));
        assertEquals("", plate.getText().toString());
        assertEquals(View.GONE, tryAgain.getVisibility());
        // read top to bottom, then left to right: "a b" + "123-cd" + "EF 456 GH"
        screen.receiveDetections(detections(block(40, 0, "EF 456 GH"), block(10, 60, "123-cd"), block(10, 0, "a b")));
        assertEquals("AB123CD", plate.getText().toString());
        // try_again is shown once a plate has been filled in.
        assertEquals(View.VISIBLE, tryAgain.getVisibility());
    }

    @Test
    public void serverResultsColourTheDialogAndListLatestEndFirst() throws Exception {
        open();
        AppTestSupport.await(() -> zones.getCount() == 3);
        // position 2 is Stazione (id 2), where EF456GH is parked now
        View result = submit(2, "EF456GH");
        assertEquals("Parking active for this zone", text(result, R.id.message));
        result = submit(1, "EF456GH");
        assertEquals("Parking active for another zone", text(result, R.id.message));
        assertEquals(ContextCompat.getColor(app, android.R.color.holo_orange_light), colour(result));
        assertEquals("Stazione", parkings(result));
        // the server lists IJ789KL's Centro parking (ended 2023) before its Stazione one (2024)
        result = submit(1, "IJ789KL");
        assertEquals("No active parking", text(result, R.id.message));
        assertEquals(ContextCompat.getColor(app, R.color.amaranth), colour(result));
        assertEquals("Last parkings of IJ789KL", text(result, R.id.info_parking));
        assertEquals("Stazione,Centro", parkings(result));
        // A plate with no parkings at all: no active parking, and the card_info card is hidden.
        result = submit(1, "ZZ999ZZ");
        assertEquals("No active parking", text(result, R.id.message));
        assertEquals(View.GONE, result.findViewById(R.id.card_info).getVisibility());
        // Every check is stored newest first, repeated plates included: the regex needs ZZ999ZZ
        // before IJ789KL before both EF456GH entries.
        assertTrue(PreferenceStore.getString("PARKING_SCAN_LIST").matches(".*ZZ999ZZ.*IJ789KL.*EF456GH.*EF456GH.*"));
    }

    @Test
    public void cachedZonesComeFirstAndErrorsShowInErrorDialog() throws Exception {
        // Cached before open(), so the spinner can list Porto although the zone request fails.
        PreferenceStore.putString("ZONES_LIST", "[{\"id\":9,\"name\":\"Porto\"}]");
        // The previous base URL is kept so requests can be pointed back at the stub server partway
        // through the test.
        String server = System.getProperty("ppm.api.baseUrl");
        System.setProperty("ppm.api.baseUrl", "http://127.0.0.1:9/api/v2/"); // nothing listens there
        open();
        // The failed zone request ends in a toast; waiting for it also means the request has
        // finished.
        AppTestSupport.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("An error occurred", ShadowToast.getTextOfLatestToast());
        assertEquals("Porto", zones.getItemAtPosition(1));
        // With the server still unreachable, the check itself fails and the result dialog carries
        // the same generic text.
        assertEquals("An error occurred", text(submit(1, "AB123CD"), R.id.message));
        System.setProperty("ppm.api.baseUrl", server);
        // Back on the stub server, the cached zone id 9 is rejected with Unknown zone.
        assertEquals("Unknown zone.", text(submit(1, "AB123CD"), R.id.message));
        // Neither the failed check nor the rejected one was stored.
        assertNull(PreferenceStore.getString("PARKING_SCAN_LIST"));
    }

    @Test
    public void afterAPauseSoundsPlayAndTheNewestFixIsSent_checkFailingAfterLeavingIsDropped() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects the shadow of every MediaPlayer created from here on, so their invalid-state
        // behaviour can be set after the screen has built them.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        open();
        // As on a device: a player started in the wrong state plays nothing.
        players.forEach(player -> player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        // A pause and resume before any check; the single sound asserted below must still play
        // after it.
        controller.pause().resume();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (double lat : new double[]{45.01, 45.02}) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(lat);
            fix.setLongitude(7.6);
            // Two fixes go to the first GPS listener the screen registered, oldest first; the
            // check must send the second one, 45.02.
            shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).get(0).onLocationChanged(fix);
        }
        AppTestSupport.await(() -> zones.getCount() == 3);
        submit(1, "AB123CD");
        // Gives the player's offset-1 event time to fire before the count is read.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        assertEquals(1, sounds);
        // The stub server records each scan, and entry 0 is this check.
        assertEquals("45.02", server.data().getAsJsonArray("parkingScans").get(0).getAsJsonObject().get("latitude").getAsString());

        // The check below starts while requests are held and fails only after the screen has gone
        // home and the returned socket is closed.
        ServerSocket held = AppTestSupport.holdRequests();
        check.performClick();
        AppTestSupport.openHome(main);
        held.close();
        AppTestSupport.runFor(1000); // the failure reaches a fragment that has left, and no crash follows
        // Counts occurrences of the key: the one earlier check splits the string into two parts,
        // giving 1, so the dropped check must not add a second entry.
        assertEquals(1, PreferenceStore.getString("PARKING_SCAN_LIST").split("scanned_license_plate").length - 1);
    }

    /** MainActivity, then the drawer's parking group (1 for a parking controller), child 0. */
    private void open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        ExpandableListView drawer = main.findViewById(R.id.expandableListView);
        drawer.expandGroup(1);
        // The packed child position is mapped to the flat list position that a tap on the expanded
        // group's first child produces.
        drawer.performItemClick(null, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
        // Lets the fragment transaction and first view setup run before the fragment is looked up.
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        // Every field below is replaced, so references taken before this call keep pointing at the
        // previous screen.
        screen = (ParkingScanFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame);
        zones = screen.getView().findViewById(R.id.spinner_zone);
        plate = screen.getView().findViewById(R.id.tv_result);
        check = screen.getView().findViewById(R.id.check);
    }

    /** Chooses the zone position and the plate, taps check and returns the dialog that answers. */
    private View submit(int position, String text) throws Exception {
        zones.setSelection(position);
        plate.setText(text);
        // Captured before tapping, so the wait below stops at a dialog that is new, and not at the
        // ProgressDialog shown while the request runs.
        Dialog before = ShadowDialog.getLatestDialog();
        check.performClick();
        AppTestSupport.await(() -> ShadowDialog.getLatestDialog() != before && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        // The decor view lets callers find views by id inside the dialog's layout.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int colour(View dialog) {
        // The card background is a ColorStateList; its default colour is compared with a resolved
        // resource colour.
        return ((CardView) dialog.findViewById(R.id.card_feedback)).getCardBackgroundColor().getDefaultColor();
    }

    /** The zones of the dialog's last parkings, in the order shown. */
    private static String parkings(View dialog) {
        RecyclerView list = dialog.findViewById(R.id.parking_list);
        StringBuilder zones = new StringBuilder();
        // Only rows the RecyclerView has laid out are read, joined with commas, for example
        // Centro,Stazione.
        for (int i = 0; i < list.getChildCount(); i++)
            zones.append(i == 0 ? "" : ",").append(text(list.getChildAt(i), R.id.parking_zone));
        return zones.toString();
    }

    private static TextBlock block(int top, int left, String value) {
        TextBlock block = mock(TextBlock.class);
        // Every block gets the same 50 by 20 size, so blocks differ only by position and value.
        when(block.getBoundingBox()).thenReturn(new Rect(left, top, left + 50, top + 20));
        when(block.getValue()).thenReturn(value);
        return block;
    }

    private static Detector.Detections<TextBlock> detections(TextBlock... blocks) {
        // Keys follow argument order, so tests can pass blocks out of reading order and rely on
        // the screen to sort them.
        SparseArray<TextBlock> items = new SparseArray<>();
        for (int i = 0; i < blocks.length; i++)
            items.put(i, blocks[i]);
        // No frame metadata, and the detector is reported as operational.
        return new Detector.Detections<>(items, null, true);
    }
}
