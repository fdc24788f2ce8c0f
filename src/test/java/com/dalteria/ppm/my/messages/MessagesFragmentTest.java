/*
 * Exercises the messages screen inside MainActivity: loading from the server since the date under
 * LAST_UPDATE_DATE_MESSAGES, opening a tapped message, pull-to-refresh, the first-run load, the
 * speak toggle in the toolbar, and the error dialog and toast. Each test first clears the static
 * message cache and logs in. Screens are reached the way a user reaches them, through
 * openMessages. rows waits for the list to reach a given size before it reads the titles and their
 * bold style.
 */
package com.dalteria.ppm.my.messages;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.util.PreferenceStore;
import data.MessageRepository;

import com.dalteria.ppm.my.R;
import com.dalteria.ppm.my.activity.MainActivity;
import com.dalteria.ppm.my.activity.MessageDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import support.AppTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessagesFragmentTest {

    @Before
    public void logIn() throws Exception {
        MessageRepository.clearCache(); // static: a new process starts without it
        AppTestSupport.startServer();
        AppTestSupport.logIn("controller@example.com", "secret");
    }

    @Test
    public void loadsSinceLastUpdateOpensTappedMessageAndRefreshesOnSwipe() throws Exception {
        // With the first run marked as shown, only messages dated since the stored value are
        // fetched. Without this mark, the next test gets all three messages.
        PreferenceStore.markFirstRunShown();
        PreferenceStore.putString("LAST_UPDATE_DATE_MESSAGES", "1750000000");
        MainActivity main = openMessages();
        RecyclerView list = main.findViewById(R.id.news_list);
        // Only the messages dated since the stored date come, newest first, unread (*) in bold.
        assertEquals("[Shift changes*, New zones*]", rows(list, 2).toString());
        // After a load, the stored date becomes the start of today in Europe/Rome as epoch
        // seconds, so the next load begins at that midnight.
        ZoneId rome = ZoneId.of("Europe/Rome");
        assertEquals(String.valueOf(LocalDate.now(rome).atStartOfDay(rome).toEpochSecond()),
                PreferenceStore.getString("LAST_UPDATE_DATE_MESSAGES"));

        // Row 0 is the newest message, Shift changes, whose page is messages/3.
        list.getChildAt(0).performClick();
        // The looper is advanced 250 ms before the started activity is read.
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(MessageDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("https://service.example/app/messages/3", detail.getStringExtra("MESSAGE_URL"));

        // Moving the stored date back brings in one more, older message. Shift changes is no
        // longer bold because it was opened above.
        PreferenceStore.putString("LAST_UPDATE_DATE_MESSAGES", "1700000000");
        swipeDown(main.findViewById(R.id.swipeRefreshLayout));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("[Shift changes, New zones*, Service update*]", rows(list, 3).toString());
    }

    @Test
    public void firstLoadFetchesAllMessagesAndMarksThemRead() throws Exception {
        RecyclerView list = openMessages().findViewById(R.id.news_list);
        // On the first run every message is fetched and none is shown in bold.
        assertEquals("[Shift changes, New zones, Service update]", rows(list, 3).toString());
        // Once that load is done, the first-run flag is stored as the string "true".
        assertEquals("true", PreferenceStore.getFirstRunFlag());
    }

    @Test
    public void speakSwitchKeepsItsStateAndIcon() throws Exception {
        // The switch starts off, showing the volume-off icon. Turning it on stores the preference
        // and swaps the icon.
        View action = speakAction(openMessages());
        SwitchCompat speak = action.findViewById(R.id.switchForActionBar);
        assertFalse(speak.isChecked());
        assertEquals(R.drawable.ic_volume_off, iconId(action));
        speak.performClick();
        assertTrue(PreferenceStore.isSpeakMessageEnabled());
        assertEquals(R.drawable.ic_volume_up, iconId(action));

        // A second MainActivity reads the stored preference back, so the state and icon carry over
        // to a new screen.
        action = speakAction(openMessages());
        assertTrue(((SwitchCompat) action.findViewById(R.id.switchForActionBar)).isChecked());
        assertEquals(R.drawable.ic_volume_up, iconId(action));
    }

    @Test
    public void expiredSessionGetsTheServerErrorDialogAndFailureTheToast() throws Exception {
        // With the stored token replaced, the server rejects the request with its session-expired
        // text.
        PreferenceStore.putString("USER_ACCESSTOKEN", "expired");
        openMessages();
        AppTestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals("Your session has expired: please log in again.", ((TextView) ShadowAlertDialog.getLatestAlertDialog()
                .findViewById(android.R.id.message)).getText().toString());
        // That failure shows only a dialog, with no toast, and no progress dialog is left showing.
        assertNull(ShadowToast.getTextOfLatestToast());
        for (Dialog shown : ShadowDialog.getShownDialogs())
            assertFalse(shown instanceof ProgressDialog && shown.isShowing());

        // Pointing the API base URL elsewhere makes the request fail, which shows the generic
        // toast instead of a dialog. setProperty returns the previous URL, which is put back
        // afterwards.
        String server = System.setProperty("ppm.api.baseUrl", "http://127.0.0.1:9/");
        openMessages();
        AppTestSupport.await(() -> "An error occurred".equals(ShadowToast.getTextOfLatestToast()));
        System.setProperty("ppm.api.baseUrl", server);
    }

    /** Opens Messages from the drawer, as a person does. */
    private static MainActivity openMessages() {
        // A fresh activity is built on each call, so two calls give two screens that read the same
        // stored preferences.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExpandableListView drawer = main.findViewById(R.id.expandableListView);
        ExpandableListAdapter groups = drawer.getExpandableListAdapter();
        // The group is found by its label rather than its index, because the index changes with
        // the user's roles.
        for (int i = 0; i < groups.getGroupCount(); i++) {
            if (main.getString(R.string.message_menu).equals(groups.getGroup(i)))
                drawer.expandGroup(i);
        }
        // 300 ms is longer than the drawer's 250 ms delay before it switches screens.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        return main;
    }

    /** The titles shown once the list holds count rows; unread ones (bold) end in '*'. */
    private static List<String> rows(RecyclerView list, int count) throws InterruptedException {
        // The adapter fills asynchronously. The test waits on the item count, then lets the main
        // looper run 100 ms so the RecyclerView can lay out its children before they are read.
        AppTestSupport.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.message_title);
            // A null typeface counts as not bold.
            rows.add(title.getText() + (title.getTypeface() != null && title.getTypeface().getStyle() == Typeface.BOLD ? "*" : ""));
        }
        return rows;
    }

    /**
     * Fakes a pull-to-refresh. All four events share one timestamp, and the finger moves down from
     * y 5 to y 600 at x 50 before lifting.
     */
    private static void swipeDown(ViewGroup refresh) throws Exception {
        long t = SystemClock.uptimeMillis();
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 5}, {MotionEvent.ACTION_MOVE, 40}, {MotionEvent.ACTION_MOVE, 600}, {MotionEvent.ACTION_UP, 600}})
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 50, e[1], 0));
        // The spinner's view calls the app back when its animation ends, which drawing ends on a device.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        // onAnimationEnd is protected on View, so it is reached by reflection. It is called on
        // every ImageView child, which is where the refresh layout keeps its spinner.
        animationEnd.setAccessible(true);
        for (int i = 0; i < refresh.getChildCount(); i++) {
            if (refresh.getChildAt(i) instanceof ImageView)
                animationEnd.invoke(refresh.getChildAt(i));
        }
    }

    private static View speakAction(MainActivity main) {
        // Lets the screen's menu be installed on the toolbar before the action view is looked up.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_switch).getActionView();
    }

    private static int iconId(View action) {
        // Compares the resource id the drawable was created from, because a Drawable instance
        // cannot be compared with a resource id directly.
        return shadowOf(((ImageView) action.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
    }
}
