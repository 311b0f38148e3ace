package com.ixtefen.pna.usercontrol;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that shows Font Awesome glyphs, with the font from the app's assets.
 */
public class FontAwesome extends TextView {

    public FontAwesome(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Reads the font on every construction. A missing asset throws during inflation.
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf"));
    }
}
