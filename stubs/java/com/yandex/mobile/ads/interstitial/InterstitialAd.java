// Stand-in for the Yandex Mobile Ads SDK: only the members this app calls. It loads for any unit
// id, answers on the main looper and never reaches a network.
package com.yandex.mobile.ads.interstitial;

import android.app.Activity;

import com.yandex.mobile.ads.common.MobileAds;

public class InterstitialAd {
    private InterstitialAdEventListener listener;

    public void setAdEventListener(InterstitialAdEventListener listener) {
        this.listener = listener;
    }

    /** Shown, impression, then dismissed. */
    public void show(Activity activity) {
        MobileAds.post(() -> {
            if (listener == null) return;
            listener.onAdShown();
            listener.onAdImpression(null);
            listener.onAdDismissed();
        });
    }
}
