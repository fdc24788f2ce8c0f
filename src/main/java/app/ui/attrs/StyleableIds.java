package app.ui.attrs;

import com.dalteria.ppm.my.R;

/**
 * Attribute sets read with obtainStyledAttributes.
 */
public class StyleableIds {
    /** The attributes of CustomTypefaceTextView; index 0 is the font file name. */
    public static final int[] customTypefaceAttrs = { R.attr.customTypeface };
}
