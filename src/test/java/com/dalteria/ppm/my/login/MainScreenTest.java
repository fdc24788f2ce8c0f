/*
 * Logs in one of three test accounts, opens MainActivity, and checks several things: the drawer's
 * groups for that account's roles, that each group or child puts the matching fragment in the
 * frame with its title, Back handling for the drawer and the double-press exit, and a start from a
 * notification intent. The helpers share state. open sets controller, main and menu, which groups,
 * choose and assertShown then read. choose also depends on the static FragmentDrawer.adapter
 * holding the current drawer's adapter.
 */
package com.dalteria.ppm.my.login;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Gravity;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.dalteria.ppm.my.R;
import com.dalteria.ppm.my.activity.MainActivity;
import com.dalteria.ppm.my.mainFragment.FragmentDrawer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.screens.HomeFragment;
import app.screens.InfoFragment;
import app.screens.MessagesFragment;
import app.screens.ParkingScanFragment;
import app.screens.ScannerFragment;
import app.screens.UserProfileFragment;
import app.screens.WebViewFragment;
import support.AppTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen, its drawer by role, Back, and the notification start. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * All three fields are set by open. A test that calls open twice replaces all of them with the
     * second activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private ExpandableListView menu;

    private void open(String email, Intent intent) throws Exception {
        AppTestSupport.startServer();
        AppTestSupport.logIn(email, "secret");
        // Gives every media source a 100 ms duration and no preparation delay, so any MediaPlayer
        // the screen creates can be prepared under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        main = controller.get();
        menu = main.findViewById(R.id.expandableListView);
    }

    /**
     * Reads the group titles in adapter order, which is the order the drawer shows them in.
     */
    private List<String> groups() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getExpandableListAdapter().getGroupCount(); i++)
            titles.add((String) menu.getExpandableListAdapter().getGroup(i));
        return titles;
    }

    /** Opens the drawer's group (and its child when child >= 0) as a tap does, then waits the drawer's 250 ms. */
    private Fragment choose(int group, int child) {
        menu.setAdapter(FragmentDrawer.adapter); // what opening the drawer does: all groups collapsed
        menu.expandGroup(group);
        if (child >= 0)
            menu.performItemClick(null, menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), child);
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        return main.getSupportFragmentManager().findFragmentById(R.id.frame);
    }

    private void assertShown(Fragment shown, Class<?> screen, String title) {
        assertTrue(screen.isInstance(shown));
        assertEquals(title, ((TextView) main.findViewById(R.id.main_title)).getText().toString());
    }

    @Test
    public void drawerOpensEachScreenInFrame() throws Exception {
        open("controller@example.com", null);
        assertEquals(Arrays.asList("Home", "Ticket check", "Parking check", "Messages", "Profile", "Info"), groups());
        assertShown(main.getSupportFragmentManager().findFragmentById(R.id.frame), HomeFragment.class, "Home");
        // Plain groups (child -1) open their screen on expansion alone. Groups 1 and 2 need a
        // child tap.
        assertShown(choose(3, -1), MessagesFragment.class, "Messages");
        // The title may differ from the group label: the Profile group shows User profile.
        assertShown(choose(4, -1), UserProfileFragment.class, "User profile");
        assertShown(choose(5, -1), InfoFragment.class, "Info");
        assertShown(choose(0, -1), HomeFragment.class, "Home");
        assertShown(choose(1, 0), ScannerFragment.class, "Ticket check");
        assertShown(choose(2, 0), ParkingScanFragment.class, "Parking check");
        Fragment page = choose(1, 1);
        assertShown(page, WebViewFragment.class, "Statistics");
        // The Statistics child passes its report address to WebViewFragment in the WEBVIEW_URL
        // argument.
        assertEquals("https://service.example/api/v2/scans/report?period=this_month", page.getArguments().getString("WEBVIEW_URL"));
        assertEquals(1, FragmentDrawer.adapter.getSelectedChild());
    }

    @Test
    public void menuFollowsRolesAndPagesNeedNetwork() throws Exception {
        // The collector's menu has no Parking check and the warden's has no Ticket check. Each
        // call to open logs in again and builds a new activity.
        open("collector@example.com", null);
        assertEquals(Arrays.asList("Home", "Ticket check", "Messages", "Profile", "Info"), groups());
        open("warden@example.com", null);
        assertEquals(Arrays.asList("Home", "Parking check", "Messages", "Profile", "Info"), groups());
        // The network is removed after the menu is built. In the warden's menu, group 1 is Parking
        // check, and choosing its child 2 then leaves Home in the frame and shows the
        // no-connection toast.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(choose(1, 2) instanceof HomeFragment);
        assertEquals(main.getString(R.string.toast_text_no_internet_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backClosesDrawerThenExitsOnSecondPressWithinTwoSeconds() throws Exception {
        open("controller@example.com", null);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The drawer opens without animation, but Back closes it with a slide that only ends once
        // computeScroll runs below.
        drawer.openDrawer(Gravity.START, false);
        main.onBackPressed();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        drawer.computeScroll(); // what drawing a frame does (Robolectric draws none): the slide ends
        ShadowLooper.idleMainLooper();
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        // The first Back only closes the open drawer and shows no toast.
        assertEquals(0, ShadowToast.shownToastCount());
        main.onBackPressed();
        assertEquals(main.getString(R.string.exit_confirm), ShadowToast.getTextOfLatestToast());
        // After more than two seconds the earlier press no longer counts, so the next Back shows
        // the prompt a second time instead of exiting.
        Thread.sleep(2100);
        main.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());
        // This press comes within two seconds of the previous one, so the activity finishes.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void notificationStartOpensParkingAndSelectsItsItem() throws Exception {
        // The FROM_NOTIFICATION extra names the screen to open. For the controller that is Parking
        // check, at group 2, child 0.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("FROM_NOTIFICATION", "OccupiedParkingsFragment");
        open("controller@example.com", intent);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof ParkingScanFragment);
        assertEquals(2, FragmentDrawer.adapter.getSelectedGroup());
        assertEquals(0, FragmentDrawer.adapter.getSelectedChild());
        open("warden@example.com", intent);
        // For the warden, Parking check is group 1, so the selected group follows the menu as
        // filtered by role.
        assertEquals(1, FragmentDrawer.adapter.getSelectedGroup());
        // the user goes Home, then turns the device: Home stays
        AppTestSupport.openHome(main);
        // recreate simulates a configuration change with the same intent. The frame keeps the
        // screen shown last, Home, rather than the one the notification extra names.
        controller.recreate();
        assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.frame) instanceof HomeFragment);
    }
}
