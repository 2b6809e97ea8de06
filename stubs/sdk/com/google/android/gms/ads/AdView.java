// Stand-in for the Google Mobile Ads SDK, written for this app's own calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

/** A banner view; loadAd shows a plain placeholder banner. */
public class AdView extends View {
    static final int PLACEHOLDER_COLOR = Color.LTGRAY;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Fetches nothing; the Mobile Ads AdView requests an ad here.
     */
    public void loadAd(AdRequest request) {
        float density = getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (320 * density));
        setMinimumHeight((int) (50 * density));
        setBackgroundColor(PLACEHOLDER_COLOR);
        requestLayout();
    }
}
