/*
 * Robolectric tests of the statistics screen that the drawer opens in a WebView. setUp starts a
 * fresh stub server, logs in, opens the fragment and keeps its WebView, the Robolectric shadow and
 * the WebViewClient the fragment installed. The tests call that client's callbacks directly with
 * mocked requests. They then read what the shadow recorded as the last loaded URL and its extra
 * headers, or which dialog is showing.
 */
package com.dalteria.ppm.my.scan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dalteria.ppm.my.R;
import com.dalteria.ppm.my.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import app.screens.WebViewFragment;
import app.util.PreferenceStore;
import support.AppTestSupport;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

/** The ticket statistics page as the drawer opens it; the device's WebView part is called by the test. */
@RunWith(RobolectricTestRunner.class)
public class WebViewFragmentTest {
    /**
     * The URL the fragment is expected to load on opening and again after each successful
     * resubscribe.
     */
    private static final String REPORT = "https://service.example/api/v2/scans/report?period=this_month";
    private WebViewFragment page;
    private WebView web;
    private ShadowWebView shadow;
    private WebViewClient client;

    @Before
    public void setUp() throws Exception {
        // The server must be up first: startServer sets the base URL property that logIn's API
        // calls go to.
        AppTestSupport.startServer();
        AppTestSupport.logIn("collector@example.com", "secret");
        page = (WebViewFragment) ScannerFragmentTest.openFromDrawer(1, 1);
        web = page.getView().findViewById(R.id.web_view);
        shadow = shadowOf(web);
        // Tests drive this client instead of a real page load, so each assertion sees only what
        // the fragment did in response.
        client = shadow.getWebViewClient();
    }

    /**
     * Only getUrl is stubbed, so isForMainFrame and the other boolean methods return Mockito's
     * default false.
     */
    private static WebResourceRequest request(String url) {
        WebResourceRequest request = mock(WebResourceRequest.class);
        when(request.getUrl()).thenReturn(Uri.parse(url));
        return request;
    }

    /**
     * Sends the client a 500 response for the URL; page marks whether it failed the main frame or
     * only a resource of it.
     */
    private void httpError(String url, boolean page) {
        WebResourceRequest request = request(url);
        when(request.isForMainFrame()).thenReturn(page);
        client.onReceivedHttpError(web, request, new WebResourceResponse("text/html", "utf-8", 500, "Server Error", null, null));
    }

    @Test
    public void statisticsLoadWithTheAppHeaders_sameHostLinksKeepThem() {
        assertEquals("Statistics", ((MainActivity) page.getActivity()).titleView.getText().toString());
        assertEquals(REPORT, shadow.getLastLoadedUrl());
        assertEquals("Bearer token-collector", shadow.getLastAdditionalHttpHeaders().get("Authorization"));
        assertEquals("android-employees", shadow.getLastAdditionalHttpHeaders().get("platform"));

        // The host differs from REPORT's only in letter case, yet the link is still handled with
        // the app's Authorization header.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://SERVICE.example/api/v2/scans/list")));
        assertEquals("Bearer token-collector", shadow.getLastAdditionalHttpHeaders().get("Authorization"));
        // A link to another host is loaded by the fragment itself, but with no extra headers, so
        // the token is not sent there.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://other.example/page")));
        assertEquals("https://other.example/page", shadow.getLastLoadedUrl());
        assertNull(shadow.getLastAdditionalHttpHeaders());
        // mailto and tel links return false, leaving them to the WebView, and load nothing.
        assertFalse(client.shouldOverrideUrlLoading(web, request("mailto:info@service.example")));
        assertFalse(client.shouldOverrideUrlLoading(web, request("tel:+390111234567")));
        assertEquals("https://other.example/page", shadow.getLastLoadedUrl());
    }

    @Test
    public void httpErrorResubscribesAndReloads_failedResubscribeOffersRetryAndExit() throws Exception {
        // Moving away first makes a later reload of REPORT observable as a change of the last
        // loaded URL.
        client.shouldOverrideUrlLoading(web, request("https://other.example/page"));
        httpError(REPORT, true);
        AppTestSupport.await(() -> REPORT.equals(shadow.getLastLoadedUrl()));
        assertEquals("Bearer token-collector", shadow.getLastAdditionalHttpHeaders().get("Authorization"));

        client.shouldOverrideUrlLoading(web, request("https://other.example/page"));
        // The stub server knows no user with this token, so the resubscribe gets 412 with the
        // session-expired text asserted below.
        PreferenceStore.putString("USER_ACCESSTOKEN", "expired-token");
        httpError(REPORT, true);
        // Runs the looper until the progress dialog has been replaced, here by the failure dialog.
        AppTestSupport.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Your session has expired: please log in again.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Exit", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // A failed resubscribe reloads nothing.
        assertEquals("https://other.example/page", shadow.getLastLoadedUrl());

        // The valid token goes back before Retry is pressed, so the retried resubscribe succeeds
        // and REPORT loads.
        PreferenceStore.putString("USER_ACCESSTOKEN", "token-collector");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.await(() -> REPORT.equals(shadow.getLastLoadedUrl()));
    }

    @Test
    public void resourceErrorsLeaveThePage_resubscribeFailingAfterLeavingIsDropped() throws Exception {
        client.shouldOverrideUrlLoading(web, request("https://other.example/page"));
        // A failing image is not the main frame, so after half a second of looper time the page is
        // unchanged.
        httpError("https://other.example/logo.png", false);
        AppTestSupport.runFor(500);
        assertEquals("https://other.example/page", shadow.getLastLoadedUrl());

        // API calls now go to a socket that accepts but never answers. The resubscribe stays
        // pending while the screen is left, and closing the socket fails it afterwards.
        ServerSocket held = AppTestSupport.holdRequests();
        httpError(REPORT, true);
        AppTestSupport.openHome(page.getActivity());
        held.close();
        AppTestSupport.runFor(1000); // the failure reaches a fragment that has left, and no crash follows
    }
}
