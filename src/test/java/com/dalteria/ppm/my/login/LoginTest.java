/*
 * Drives LoginActivity under Robolectric against the server that AppTestSupport.startServer starts
 * before each test. One test follows a successful login through to the stored token and profile,
 * the push tags sent through a static OneSignal mock, and the start of MainActivity. Another
 * checks that blank fields keep the button disabled and that a rejected password shows the
 * server's text. A third checks that with no active network only a toast appears and no connection
 * is ever made.
 */
package com.dalteria.ppm.my.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Button;
import android.widget.EditText;

import com.dalteria.ppm.my.R;
import com.dalteria.ppm.my.activity.LoginActivity;
import com.dalteria.ppm.my.activity.MainActivity;
import com.onesignal.OneSignal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;

import app.util.PreferenceStore;
import support.AppTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mockStatic;
import static org.robolectric.Shadows.shadowOf;

/** Login against the stub server, and its refusals. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private LoginActivity login;
    private Button button;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServer();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        button = login.findViewById(R.id.btn_login);
    }

    /**
     * Fills both fields. Setting the text is enough for the button's enabled state to follow,
     * which the second test relies on with no further step.
     */
    private void type(String email, String password) {
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
    }

    @Test
    public void loginStoresSessionSendsTagsAndOpensMain() throws Exception {
        // The static mock is active only inside this try block, so it records the OneSignal calls
        // the login makes for verify, and it is closed before any other test runs.
        try (MockedStatic<OneSignal> push = mockStatic(OneSignal.class)) {
            type("controller@example.com", "secret");
            button.performClick();
            // A one-element array lets the lambda given to await store the intent it found, since
            // a lambda cannot assign a local variable.
            Intent[] next = new Intent[1];
            // Login completes asynchronously, so the test polls until an activity start is
            // recorded instead of asserting right after the click.
            AppTestSupport.await(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
            assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
            assertTrue(login.isFinishing());
            assertEquals("token-controller", PreferenceStore.getAccessToken());
            assertEquals("Rossi", PreferenceStore.getUserProfile().getLastname());
            // This account holds both roles, so three tags and the external user id "1" are
            // expected.
            push.verify(() -> OneSignal.sendTag("user_1", "true"));
            push.verify(() -> OneSignal.sendTag("ticket_collector", "true"));
            push.verify(() -> OneSignal.sendTag("parking_controller", "true"));
            push.verify(() -> OneSignal.setExternalUserId("1"));
        }
    }

    @Test
    public void blankFieldKeepsButtonDisabledAndWrongPasswordShowsServerText() throws Exception {
        // Whitespace-only input counts as blank in either field: three spaces as the password, or
        // a single space as the email, both leave the button disabled.
        type("controller@example.com", "   ");
        assertFalse(button.isEnabled());
        type(" ", "secret");
        assertFalse(button.isEnabled());
        type("controller@example.com", "wrong");
        assertTrue(button.isEnabled());
        button.performClick();
        // ProgressDialog is a subclass of AlertDialog, so waiting until the latest alert dialog is
        // no longer a ProgressDialog means the result dialog has replaced the spinner.
        AppTestSupport.await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals("Wrong email or password.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(PreferenceStore.getAccessToken());
    }

    @Test
    public void offlineShowsToastAndSendsNoRequest() throws Exception {
        // With the shadow's active network cleared, the app sees no connection at all.
        shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Port 0 picks a free loopback port, with a backlog of 1. The API base URL is then pointed
        // at this socket, so any request the app sent would arrive here.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("ppm.api.baseUrl", "http://127.0.0.1:" + server.getLocalPort() + "/api/v2/");
            type("controller@example.com", "secret");
            button.performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(login.getString(R.string.toast_text_no_internet_connection), ShadowToast.getTextOfLatestToast());
            assertNull(ShadowDialog.getLatestDialog());
            // accept waits at most 500 ms. The SocketTimeoutException caught below is the passing
            // outcome, while an accepted connection reaches fail.
            server.setSoTimeout(500);
            server.accept();
            fail("a request was sent");
        } catch (SocketTimeoutException expected) {
        }
    }
}
