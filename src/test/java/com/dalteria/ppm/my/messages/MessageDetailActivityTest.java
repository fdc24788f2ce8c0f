/*
 * Starts MessageDetailActivity with a MESSAGE_URL extra. It checks that the WebView loads exactly
 * that address and that the toolbar's home item finishes the activity.
 */
package com.dalteria.ppm.my.messages;

import android.content.Intent;
import android.webkit.WebView;

import com.dalteria.ppm.my.R;
import com.dalteria.ppm.my.activity.MessageDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessageDetailActivityTest {

    @Test
    public void showsTheMessagePageAndGoesBack() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageDetailActivity.class)
                .putExtra("MESSAGE_URL", "https://service.example/app/messages/2");
        MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class, intent).setup().get();
        WebView page = detail.findViewById(R.id.webview);
        assertEquals("https://service.example/app/messages/2", shadowOf(page).getLastLoadedUrl());

        // Clicking android.R.id.home goes through the same options-item path as tapping the up
        // arrow.
        shadowOf(detail).clickMenuItem(android.R.id.home);
        assertTrue(detail.isFinishing());
    }
}
