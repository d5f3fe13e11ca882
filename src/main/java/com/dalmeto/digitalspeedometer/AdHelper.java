/*
 * Holds one shared AdHelper, which starts Google Mobile Ads with a context and loads a plain
 * banner request into a view.
 */
package com.dalmeto.digitalspeedometer;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public final class AdHelper {
    public static final AdHelper INSTANCE = new AdHelper();

    public final void initializeAds(Context context) {
        MobileAds.initialize(context, AdInitListener.INSTANCE);
    }

    /**
     * The view must be an AdView, or the cast fails.
     */
    public final void loadBannerAd(View view) {
        AdRequest adRequest = new AdRequest.Builder().build();
        ((AdView) view).loadAd(adRequest);
    }

    public static AdHelper getInstance() {
        return INSTANCE;
    }

    private AdHelper() {
    }
}
