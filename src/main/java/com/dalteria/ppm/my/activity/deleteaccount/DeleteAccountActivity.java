/*
 * Shows an account-deletion web page and a delete button that, for a logged-in user, asks for
 * confirmation and then deletes the account through an AccountDeleter, logging out on success.
 * onCreate loads the page with the stored access token in its query and sends links that leave the
 * page to other apps through handleUrlClick. The progressDialog field is reused: first for page
 * loading, then replaced by a second dialog while deletion runs. Each dialog is dismissed by the
 * callback that ends its wait.
 */
package com.dalteria.ppm.my.activity.deleteaccount;

import app.util.ConnectivityHelper;
import app.util.PreferenceStore;
import app.util.SessionHelper;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dalteria.ppm.my.R;
import com.dalteria.ppm.my.app.PPMApplication;

import app.account.AccountDeleter;
import app.account.AccountDeleterImpl;

public class DeleteAccountActivity extends AppCompatActivity {
    Button deleteButton;
    WebView webView;
    /**
     * Holds whichever progress dialog is current. deleteAccount overwrites it, so the page-loading
     * dialog can no longer be reached through this field once deletion starts.
     */
    ProgressDialog progressDialog;
    /**
     * Replaced with a new AccountDeleterImpl each time deleteAccount runs.
     */
    private AccountDeleter accountDeleter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_account);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
        TextView headerTitle = findViewById(R.id.main_title);
        headerTitle.setText(getString(R.string.title_delete_account));
        deleteButton = findViewById(R.id.deleteAccount);
        webView = findViewById(R.id.webView);

        // Both settings are off by default in a WebView, so the deletion page can run scripts and
        // use DOM storage only because of these two lines.
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);

        // Shown as cancelable (last argument), so the user can close it with back; otherwise
        // onPageFinished dismisses it, or the offline branch below.
        progressDialog = ProgressDialog.show(DeleteAccountActivity.this, getString(R.string.app_name), getString(R.string.loading), true, true);


        // Every finished page load dismisses the dialog, including later navigations inside the
        // page. The try keeps any exception from dismiss away from the WebView callback.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }


            // Both overloads are kept because newer platform versions call the WebResourceRequest
            // one and older ones call the String one. A true result from handleUrlClick means the
            // WebView does not load the URL itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest req) {
                return handleUrlClick(req.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                return handleUrlClick(url);
            }

        });

        // Runs before the connectivity check, so the button is wired even when offline.
        updateDeleteButton();

        if (ConnectivityHelper.isNetworkAvailable(PPMApplication.getAppContext())) {
            // The page receives the access token as Base64-encoded login data
            String at = "at=" + PreferenceStore.getAccessToken();
            // getBytes uses the platform default charset. With NO_WRAP, "at=abc" (6 bytes) becomes
            // "YXQ9YWJj" on one line; its '+', '/' and '=' are escaped for the query.
            byte[] loginDataBytes = at.getBytes();
            String loginData = Base64.encodeToString(loginDataBytes, Base64.NO_WRAP);
            String url = "https://service.example/app/eliminazione-account?login_data=" + Uri.encode(loginData);
            webView.loadUrl(url);
        } else {
            // No page will load, so onPageFinished never dismisses the dialog; it is closed here
            // instead.
            progressDialog.dismiss();
            Toast.makeText(this, getString(R.string.toast_text_no_internet_connection), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Checks run in this order, and the first match wins. A mailto link opens a mail app, a tel
     * link opens the dialer, and any URL ending in .pdf or starting with http or https is handed
     * to ACTION_VIEW. Every such link leaves the WebView, so in-page links never navigate it away.
     * Any other scheme returns false and loads inside the WebView.
     */
    private boolean handleUrlClick(String url) {

        if (url.startsWith("mailto:")) {
            // Only the recipient list from MailTo.getTo is passed on, so any subject or body in
            // the link is dropped.
            startActivity(buildMailIntent(this, MailTo.parse(url).getTo()));
            return true;
        } else if (url.startsWith("tel:")) {
            // ACTION_DIAL opens the dialer with the number filled in and needs no call permission.
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
            return true;
        } else if (url.endsWith(".pdf")) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } else if (url.startsWith("http://") || url.startsWith("https://")) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        }
        return false;
    }

    public Intent buildMailIntent(Context context, String email) {
        return new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
    }

    private void onDeleteClicked(View view) {
        showConfirmDialog();
    }

    private void onLoginRequiredClicked(View view) {
        Toast.makeText(this, getString(R.string.login_to_delete), Toast.LENGTH_LONG).show();
    }

    /**
     * Logged out, the button stays clickable but is dimmed to 20% alpha, and its listener shows a
     * login hint instead of the confirmation. Because only onCreate calls this, the wiring
     * reflects the login state at the time the screen was created.
     */
    private void updateDeleteButton() {
        if (PreferenceStore.isLoggedIn()) {
            deleteButton.setAlpha(1);
            deleteButton.setOnClickListener(view -> onDeleteClicked(view));
        } else {
            deleteButton.setAlpha(0.2f);
            deleteButton.setOnClickListener(view -> onLoginRequiredClicked(view));
        }
    }


    private void showConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.confirm_deletion_title);
        String body = getString(R.string.confirm_deletion_message);
        builder.setMessage(body);
        builder.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // deleteAccount shows its own progress dialog, so the confirmation dialog is
                // dismissed only after deletion has started.
                deleteAccount();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The dialog is shown on the UI thread and skipped while the activity is finishing,
        // because showing a dialog on a finishing activity can fail with a bad window token.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing())
                    builder.create().show();
            }
        });

    }

    /**
     * The new progress dialog replaces the field. On success the session ends through
     * SessionHelper.logout. On error a toast is shown and the user stays on this screen and can
     * try again. Both callbacks touch dialogs and toasts, so they must arrive on the main thread.
     */
    private void deleteAccount() {
        accountDeleter = new AccountDeleterImpl();
        progressDialog = ProgressDialog.show(DeleteAccountActivity.this, null, getString(R.string.loading), true, true);

        accountDeleter.delete(this, new AccountDeleter.DeleteCallback() {
            @Override
            public void onSuccess() {
                progressDialog.dismiss();
                SessionHelper.logout(DeleteAccountActivity.this);
            }

            @Override
            public void onError(String errorMessage) {
                progressDialog.dismiss();
                // A null message from the deleter falls back to the generic error string.
                if (errorMessage == null) errorMessage = getString(R.string.error);
                Toast.makeText(DeleteAccountActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
