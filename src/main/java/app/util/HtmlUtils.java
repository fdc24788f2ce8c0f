/*
 * Wraps HtmlCompat in legacy mode, which separates block elements with blank lines.
 */
package app.util;

import android.text.Spanned;

import androidx.core.text.HtmlCompat;

/**
 * HTML text for dialogs.
 */
public class HtmlUtils {

    public static Spanned fromHtml(String html) {
        return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }
}
