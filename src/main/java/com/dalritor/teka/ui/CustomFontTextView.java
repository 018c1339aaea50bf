package com.dalritor.teka.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that takes the label font the back end names. font_type is a file name in
 * assets/fonts/, set from the "label_font" preference by setLanguagePreferences.
 */
public class CustomFontTextView extends TextView {

    public static String font_type;

    public CustomFontTextView(Context context) {
        super(context);
    }

    public CustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Applies assets/fonts/ + font_type. With font_type null or "" the typeface stays as it is.
     */
    public void updateFont(Activity activity) {
        if (font_type != null && !"".equals(font_type)) {
            setTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/" + font_type));
        }
    }
}
