/*
 * Displays one message page in a WebView under a toolbar whose up arrow closes the screen; the
 * page address comes from the MESSAGE_URL intent extra.
 */
package com.dalteria.ppm.my.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dalteria.ppm.my.R;

/**
 * Shows the page of one message, given by the MESSAGE_URL extra.
 */
public class MessageDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_detail);

        setSupportActionBar(findViewById(R.id.toolbar));
        // Non-null only because setSupportActionBar ran first; the up arrow it enables arrives as
        // android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        ((TextView) findViewById(R.id.main_title)).setText(R.string.message_menu);

        WebView webView = findViewById(R.id.webview);
        // Links inside the message open in this view rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(getIntent().getStringExtra("MESSAGE_URL"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishing returns to whatever screen started this one rather than to a fixed parent.
            finish();
            return true;
        }
        // Other items keep the default handling.
        return super.onOptionsItemSelected(item);
    }
}
