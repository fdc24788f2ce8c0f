/*
 * Opens LoginActivity and checks that its CustomTypefaceTextView title loaded the Roboto Regular
 * font from assets, then that loadTypeface with an absent font returns false and keeps the current
 * typeface.
 */
package com.dalteria.ppm.my.parts;

import android.graphics.Typeface;

import com.dalteria.ppm.my.R;
import com.dalteria.ppm.my.activity.LoginActivity;
import com.dalteria.ppm.my.utils.CustomTextView.CustomTypefaceTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTypeface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class CustomTypefaceTextViewTest {

    @Test
    public void toolbarTitleLoadsItsFontAndMissingFontKeepsTypeface() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        CustomTypefaceTextView title = activity.findViewById(R.id.main_title);
        Typeface loaded = title.getTypeface();
        // Robolectric's typeface shadow records the asset path the typeface was created from as
        // its family name.
        ShadowTypeface.FontDesc font = ((ShadowTypeface) Shadow.extract(loaded)).getFontDescription();
        assertEquals("fonts/Roboto/Roboto-Regular.ttf", font.getFamilyName());

        assertFalse(title.loadTypeface(activity, "NoSuchFont.ttf"));
        assertSame(loaded, title.getTypeface());
    }
}
