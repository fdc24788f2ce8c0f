package com.dalteria.ppm.my.utils.CustomTextView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatTextView;

import app.ui.attrs.StyleableIds;

/**
 * Extends i1_2 and, on construction, loads the typeface named by its custom attribute.
 */
public class CustomTypefaceTextView extends AppCompatTextView {

    public CustomTypefaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(context, attrs);
    }

    private void applyCustomFont(Context context, AttributeSet attrs) {
        // Index 0 is the first attribute in StyleableIds.customTypefaceAttrs. The array is
        // recycled once the name has been read.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableIds.customTypefaceAttrs);
        String fontName = typedArray.getString(0);
        loadTypeface(context, fontName);
        typedArray.recycle();
    }

    public boolean loadTypeface(Context context, String fontName) {
        Typeface typeface;
        // With no font attribute the name is null, so the path becomes "fonts/Roboto/null". The
        // asset load then fails, false is returned and the current typeface stays.
        String fullFontName = "fonts/Roboto/" + fontName;

        try {
            typeface = Typeface.createFromAsset(context.getAssets(), fullFontName);
        } catch (Exception e) {
            Log.e("TextView", "Could not get typeface: " + e.getMessage());
            return false;
        }

        setTypeface(typeface);
        return true;
    }
}
