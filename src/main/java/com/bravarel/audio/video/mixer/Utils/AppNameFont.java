/*
 * Text view that loads fonts/app.ttf from the app assets and applies it from every constructor.
 */
package com.bravarel.audio.video.mixer.Utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Set a typeface from the assets
 */
public class AppNameFont extends AppCompatTextView {

    public AppNameFont(Context context) {
        super(context);
        applyTypeface();
    }

    public AppNameFont(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface();
    }

    public AppNameFont(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyTypeface();
    }

    private void applyTypeface() {
        // Skipped in the layout editor preview, where asset loading is not wanted; at runtime each
        // instance creates its own Typeface.
        if (!isInEditMode()) {
            setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/app.ttf"));
        }
    }
}
