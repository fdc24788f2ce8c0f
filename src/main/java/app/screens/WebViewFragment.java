/*
 * Shows a web page whose URL and title come from the fragment arguments, attaching app headers to
 * requests for the same host as that URL. Link clicks go through openUrl: mail and phone links are
 * left to the WebView, same-host pages are loaded with headers, and other hosts load without them.
 * A main-frame HTTP error, or a tapped retry, calls the subscribe endpoint; success reloads the
 * page and failure opens a retry or exit dialog. The pageOk flag is shared by these callbacks and
 * decides whether the page is shown once it finishes loading.
 */
package app.screens;

import app.util.ConnectivityHelper;
import app.util.HtmlUtils;
import app.util.PreferenceStore;
import app.util.SessionHelper;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dalteria.ppm.my.DTO.ErrorResponse;
import com.dalteria.ppm.my.DTO.GenericResponse;
import com.dalteria.ppm.my.R;
import com.dalteria.ppm.my.activity.MainActivity;
import com.dalteria.ppm.my.app.PPMApplication;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import api.ApiClient;
import api.ApiService;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class WebViewFragment extends Fragment {

    WebView webView;
    String url;
    String title;
    /**
     * Starts true, is cleared by load errors and is set again when a resubscribe succeeds;
     * onPageFinished reads it to choose visibility.
     */
    boolean pageOk = true;
    /**
     * Indeterminate, cancelable progress dialog shown from onCreateView and dismissed when a page
     * finishes.
     */
    ProgressDialog loadingDialog;

    /**
     * Returns -1 when the package lookup fails, and that value is then sent in the versionCode
     * header.
     */
    private static int getVersionCode() {
        int versionCode = -1;
        try {
            PackageInfo pInfo = PPMApplication.getAppContext().getPackageManager().getPackageInfo(PPMApplication.getAppContext().getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Returns the value for shouldOverrideUrlLoading: false lets the WebView handle the link
     * itself, true means this method has already started the load.
     */
    private boolean openUrl(String url) {
        if (url.startsWith("mailto:") || url.startsWith("tel:")) {
            return false;

        } else if (isAppHost(url)) {
            // Only same-host pages get the headers, so the bearer token and device details go only
            // to that host.
            this.webView.loadUrl(url, buildHeaders());

            return true;
        } else {
            this.webView.loadUrl(url);

            return true;
        }
    }

    private boolean isAppHost(String target) {
        if (this.url == null || target == null) {
            return false;
        }
        String baseHost = Uri.parse(this.url).getHost();
        String targetHost = Uri.parse(target).getHost();
        return baseHost != null && baseHost.equalsIgnoreCase(targetHost);
    }

    private Map<String, String> buildHeaders() {

        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");
        headers.put("udid", Settings.Secure.getString(PPMApplication.getAppContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
        headers.put("platform", "android-employees");
        headers.put("versionCode", String.valueOf(getVersionCode()));
        // Time is sent in whole seconds, so 12345678 ms becomes "12345".
        headers.put("currentTime", String.valueOf(new Date().getTime() / 1000));
        headers.put("deviceBrand", android.os.Build.BRAND);
        headers.put("deviceModel", android.os.Build.MODEL);
        headers.put("X-Authorization", "YOUR_API_KEY");
        // The Authorization header is added only while logged in.
        if (PreferenceStore.isLoggedIn())
            headers.put("Authorization", "Bearer " + PreferenceStore.getAccessToken());
        return headers;
    }

    /**
     * The message is rendered as HTML and the dialog cannot be cancelled, so the user must either
     * retry or exit.
     */
    private void showErrorDialog(String message) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());

        dialogBuilder.setTitle(R.string.app_name);
        dialogBuilder.setMessage(HtmlUtils.fromHtml(message));
        dialogBuilder.setCancelable(false);

        dialogBuilder.setPositiveButton(getString(R.string.try_again), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                // Retrying without a network shows the same dialog again instead of calling the
                // server.
                if (ConnectivityHelper.isNetworkAvailable(getContext())) {
                    subscribeAndReload();
                } else {
                    showErrorDialog(message);
                }
            }
        });
        dialogBuilder.setNegativeButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Exit returns to MainActivity, finishing any activities above an existing one in
                // the task.
                Intent i = new Intent(getContext(), MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });

        final Dialog alert = dialogBuilder.create();

        // The dialog is built but not shown while the activity is finishing or being recreated.
        if (getActivity().isChangingConfigurations() || getActivity().isFinishing())
            return;

        // The message view is looked up only after show, once the dialog's content exists, and its
        // links become tappable through LinkMovementMethod.
        alert.show();
        ((TextView) alert.findViewById(android.R.id.message))
                .setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * The call is asynchronous, so its callbacks can arrive after the fragment is detached; each
     * checks isAdded first, because getString and the dialog need an attached fragment.
     */
    private void subscribeAndReload() {
        ApiClient.createService(ApiService.class).subscribe().enqueue(new Callback<GenericResponse>() {
            @Override
            public void onFailure(Call<GenericResponse> call, Throwable t) {
                Log.d("subscribe", "onError");
                if (!isAdded())
                    return;
                showErrorDialog(getString(R.string.error));
            }

            @Override
            public void onResponse(Call<GenericResponse> call, Response<GenericResponse> response) {
                Log.d("subscribe", "onNext");
                if (!isAdded())
                    return;
                if (response.isSuccessful()) {
                    // Success clears the error state and reloads the original URL with freshly
                    // built headers, including a new currentTime.
                    pageOk = true;
                    webView.loadUrl(url, buildHeaders());
                } else if (response.errorBody() != null && response.code() == 412) {
                    ErrorResponse error = SessionHelper.parseErrorResponse(response);
                    showErrorDialog(error.getError());
                } else {
                    showErrorDialog(getString(R.string.error));
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_statistics, container, false);
        // Both values come from the arguments bundle, which must be set before the fragment is
        // shown, because getArguments is dereferenced directly.
        url = getArguments().getString("WEBVIEW_URL");
        title = getArguments().getString("WEBVIEW_TITLE");
        ((MainActivity) getActivity()).setMainTitle(title);
        webView = rootView.findViewById(R.id.web_view);
        // DOM storage and JavaScript are enabled before the first load below.
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        //Load url in web view
        webView.loadUrl(url, buildHeaders());
        //Show loader while loading
        loadingDialog = ProgressDialog.show(getContext(), getString(R.string.app_name), getString(R.string.loading), true, true);

        // Enabling multiple windows routes pages that open a new window to onCreateWindow.
        webView.getSettings().setSupportMultipleWindows(true);

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {
                // Each new window gets a fresh WebView handed back through the transport message;
                // it is not added to any layout here.
                WebView newWebView = new WebView(getContext());
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();

                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Alerts fall through to the default WebChromeClient handling.
                return super.onJsAlert(view, url, message, result);

            }

        });
        //Hide web view and redirect support
        webView.setWebViewClient(new WebViewClient() {


            @Override
            public void onPageFinished(WebView view, String url) {
                // Any exception from dismissing the dialog or changing visibility is swallowed; a
                // failed page stays invisible but keeps its space in the layout.
                try {
                    loadingDialog.dismiss();
                    webView.setVisibility(pageOk ? View.VISIBLE : View.INVISIBLE);
                } catch (Exception e) {

                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Unlike the HTTP error handler, this marks the page failed for an error in any
                // resource and does not resubscribe.
                pageOk = false;
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // An HTTP error on the page itself also starts a resubscribe, which reloads the page
                // if it succeeds. Errors of the page's other resources leave it as it is.
                if (!request.isForMainFrame())
                    return;
                pageOk = false;
                subscribeAndReload();

            }

            // Request-based overload for Lollipop and later; both overloads send the link through
            // openUrl.
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                return openUrl(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return openUrl(url);
            }
        });

        return rootView;
    }

}
