/*
 * Logs in, stores empty scan lists and one message, then opens the profile screen from the drawer
 * and compares its seven label/value rows as text. It then taps logout and checks that the token,
 * profile, scan lists, message cache and push tags are cleared and that LoginActivity is started.
 * A second test does the same with no stored profile: the rows are blank and OneSignal is never
 * called. The comparison uses the text that AppTestSupport.describe produces, whose line format
 * rows reproduces.
 */
package com.dalteria.ppm.my.login;

import android.content.Intent;
import android.widget.ExpandableListView;

import com.dalteria.ppm.my.R;
import com.dalteria.ppm.my.activity.LoginActivity;
import com.dalteria.ppm.my.activity.MainActivity;
import com.dalteria.ppm.my.app.PPMApplication;
import com.dalteria.ppm.my.mainFragment.FragmentDrawer;
import com.dalteria.ppm.my.model.Message;
import com.onesignal.OneSignal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import app.screens.UserProfileFragment;
import app.util.PreferenceStore;
import data.MessageRepository;
import support.AppTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mockStatic;
import static org.robolectric.Shadows.shadowOf;

/** The profile rows and logout, opened from the drawer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp") // room for all seven rows
public class ProfileTest {
    private MainActivity main;

    /**
     * group is the Profile group's index, which depends on the roles: 4 in the controller's full
     * menu, 2 with no roles.
     */
    private String openProfile(int group) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ExpandableListView) main.findViewById(R.id.expandableListView)).expandGroup(group);
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame) instanceof UserProfileFragment);
        return AppTestSupport.describe(main.findViewById(R.id.user_profile_list));
    }

    /**
     * Builds two lines per label, the label first and then its value, both as AppCompatTextView
     * lines. values must hold at least seven entries, in the same order as labels.
     */
    private static String rows(String... values) {
        String[] labels = {"First name", "Last name", "Badge number", "Email", "Telephone", "Gender", "Birthdate"};
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < labels.length; i++)
            out.append("AppCompatTextView: \"").append(labels[i]).append("\"\nAppCompatTextView: \"").append(values[i]).append("\"\n");
        return out.toString();
    }

    private void assertLoginOpened() {
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void profileShowsStoredUserAndLogoutClearsTheSession() throws Exception {
        // Sets the default zone to UTC so the birthdate text does not depend on the machine's
        // zone. The finally block restores the saved zone even if an assertion fails.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try (MockedStatic<OneSignal> push = mockStatic(OneSignal.class)) {
            AppTestSupport.startServer();
            AppTestSupport.logIn("controller@example.com", "secret");
            // Both lists are stored, though empty, so the test can see logout remove them.
            PreferenceStore.putString("SCAN_LIST", "[]");
            PreferenceStore.putString("PARKING_SCAN_LIST", "[]");
            // One message row in the local database, so the repository has something for logout to
            // clear.
            PPMApplication.getDaoSession().getMessageDao().insertOrReplace(new Message(1L, "https://service.example/m/1", "Hi", 1700000000L, "new"));
            assertEquals(rows("Mario", "Rossi", "B-1001", "controller@example.com", "+39 011 1234567", "m", "01/01/1990"), openProfile(4));
            assertEquals(4, FragmentDrawer.adapter.getSelectedGroup());
            MessageRepository.clearCache(); // statics outlive earlier tests
            assertEquals(1, MessageRepository.getMessages().size()); // as the messages screen reads them

            // Logout undoes the login's push setup: it deletes each tag sent at login and removes
            // the external user id.
            main.findViewById(R.id.logout).performClick();
            push.verify(() -> OneSignal.deleteTag("user_1"));
            push.verify(() -> OneSignal.deleteTag("ticket_collector"));
            push.verify(() -> OneSignal.deleteTag("parking_controller"));
            push.verify(OneSignal::removeExternalUserId);
            assertNull(PreferenceStore.getAccessToken());
            assertNull(PreferenceStore.getUserProfile());
            assertNull(PreferenceStore.getString("SCAN_LIST"));
            assertNull(PreferenceStore.getString("PARKING_SCAN_LIST"));
            assertTrue(MessageRepository.getMessages().isEmpty());
            // The drawer selection goes back to group 0, Home.
            assertEquals(0, FragmentDrawer.adapter.getSelectedGroup());
            assertLoginOpened();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void withoutStoredProfileRowsAreBlankAndLogoutOnlyClears() {
        try (MockedStatic<OneSignal> push = mockStatic(OneSignal.class)) {
            assertEquals(rows("", "", "", "", "", "", ""), openProfile(2)); // no roles: Home, Messages, Profile, Info
            main.findViewById(R.id.logout).performClick();
            // With no stored profile there is nothing to delete, so the OneSignal mock records no
            // call at all.
            push.verifyNoInteractions();
            assertLoginOpened();
        }
    }
}
