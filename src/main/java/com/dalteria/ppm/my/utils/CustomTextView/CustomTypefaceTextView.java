/*
 * Sets a text view's typeface from a font file in the app's fonts/Roboto asset folder. The file is
 * chosen by the customTypeface XML attribute during inflation, or later through loadTypeface.
 */
package com.dalteria.ppm.my.utils.CustomTextView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatTextView;

import com.dalteria.ppm.my.R;

/**
 * Extends AppCompatTextView and, on construction, loads the typeface named by its custom attribute.
 */
public class CustomTypefaceTextView extends AppCompatTextView {

    public CustomTypefaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(context, attrs);
    }

    private void applyCustomFont(Context context, AttributeSet attrs) {
        // The array is recycled once the name has been read.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomTypefaceTextView);
        String fontName = typedArray.getString(R.styleable.CustomTypefaceTextView_customTypeface);
        loadTypeface(context, fontName);
        typedArray.recycle();
    }

    /**
     * Returns true once the typeface is applied. On any failure it logs and returns false, and the
     * current typeface stays in place. A missing attribute gives a null name, which concatenation
     * turns into the path fonts/Roboto/null, so that lookup fails the same way.
     */
    public boolean loadTypeface(Context context, String fontName) {
        Typeface typeface;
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
