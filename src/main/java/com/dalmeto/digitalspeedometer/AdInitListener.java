/*
 * Shared completion callback that AdHelper passes to MobileAds.initialize; it ignores the status,
 * and loadBannerAd does not wait for it.
 */
package com.dalmeto.digitalspeedometer;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

final class AdInitListener implements OnInitializationCompleteListener {
    public static final AdInitListener INSTANCE = new AdInitListener();

    @Override
    public final void onInitializationComplete(InitializationStatus initializationStatus) {
        // Ads initialized
    }
}
