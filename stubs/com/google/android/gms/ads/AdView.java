// Stand-in for Google Mobile Ads (not served here): a loaded banner is a plain grey bar.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        // Paints grey at once, unlike the real AdView, which requests an ad.
        setBackgroundColor(0xFF808080);
    }
}
