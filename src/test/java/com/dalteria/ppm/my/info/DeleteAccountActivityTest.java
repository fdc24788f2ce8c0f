/*
 * Checks DeleteAccountActivity in two states. Logged in, it loads the deletion page with the
 * access token as a Base64, URL-escaped login_data parameter, hands mail, phone and web links to
 * other apps, and after confirmation deletes the account, clears the stored token and opens
 * LoginActivity. Logged out and offline, it loads no page, dims the delete button and only shows
 * hints.
 */
package com.dalteria.ppm.my.info;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.dalteria.ppm.my.R;
import com.dalteria.ppm.my.activity.LoginActivity;
import com.dalteria.ppm.my.activity.deleteaccount.DeleteAccountActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import api.ApiClient;
import api.ApiService;
import app.util.PreferenceStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.AppTestSupport.await;
import static support.AppTestSupport.logIn;
import static support.AppTestSupport.startServer;

@RunWith(RobolectricTestRunner.class)
public class DeleteAccountActivityTest {

    /** Lets the page's WebViewClient take the link; returns what was opened for it. */
    private static Intent follow(DeleteAccountActivity activity, WebView web, String url) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // true means the client took the link itself, so the WebView does not load it.
        assertTrue(client.shouldOverrideUrlLoading(web, url));
        // Consumes the started intent, so each call returns only the one its own link caused.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void loggedInDeletesAccountAfterConfirmation() throws Exception {
        startServer();
        logIn("controller@example.com", "secret");
        DeleteAccountActivity activity = Robolectric.buildActivity(DeleteAccountActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.webView);
        // The regex escapes '?', splitting the loaded address into the page and the parameter
        // value.
        String[] page = shadowOf(web).getLastLoadedUrl().split("\\?login_data=");
        assertEquals("https://service.example/app/eliminazione-account", page[0]);
        // The parameter is URL-unescaped, then Base64-decoded back to the token line.
        assertEquals("at=token-controller", new String(Base64.decode(Uri.decode(page[1]), Base64.DEFAULT)));
        assertEquals("YXQ9dG9rZW4tY29udHJvbGxlcg%3D%3D", page[1]); // '=' escaped, no line feed

        Intent mail = follow(activity, web, "mailto:privacy@dalteria.example");
        // A mailto link becomes ACTION_SENDTO with the address as the scheme-specific part.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("privacy@dalteria.example", mail.getData().getSchemeSpecificPart());
        assertEquals(Intent.ACTION_DIAL, follow(activity, web, "tel:+390111234567").getAction());
        // Web links open outside the app with the same address.
        assertEquals("https://service.example/privacy.pdf", follow(activity, web, "https://service.example/privacy.pdf").getDataString());
        assertEquals(Intent.ACTION_VIEW, follow(activity, web, "http://www.dalteria.example/").getAction());

        Button delete = activity.findViewById(R.id.deleteAccount);
        // Full opacity when logged in; the logged-out test expects 0.2.
        assertEquals(1f, delete.getAlpha(), 0);
        delete.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The delete request is asynchronous; peek leaves the intent in place for the next line to
        // consume.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(PreferenceStore.getAccessToken());
        PreferenceStore.putString("USER_ACCESSTOKEN", "token-controller"); // the old token is refused now
        // After deletion the server answers 412 to the old token.
        assertEquals(412, ApiClient.createService(ApiService.class).getCurrentUser().execute().code());

        // The toolbar's up arrow closes the screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loggedOutAndOfflineOnlyHints() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A null active network makes the activity treat the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        DeleteAccountActivity activity = Robolectric.buildActivity(DeleteAccountActivity.class).setup().get();
        // The offline hint shows at creation, and no page is loaded.
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());

        Button delete = activity.findViewById(R.id.deleteAccount);
        // Without a login the button is dimmed yet still clickable, showing a hint instead of
        // deleting.
        assertEquals(0.2f, delete.getAlpha(), 0);
        delete.performClick();
        assertEquals("Log in to delete your account", ShadowToast.getTextOfLatestToast());
    }
}
