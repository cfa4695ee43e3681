package com.weldenor.aladdinsettopbox.view;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * TextView in the light sans-serif face the welcome pages use for their text.
 */
public class CustomFontTextView extends TextView {

    private static final String FONT_FAMILY = "sans-serif-light";

    public CustomFontTextView(Context context) {
        super(context);
        setTypeface(Typeface.create(FONT_FAMILY, Typeface.NORMAL));
    }
}
