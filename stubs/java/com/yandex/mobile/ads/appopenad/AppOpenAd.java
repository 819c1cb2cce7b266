// Stand-in for the Yandex Mobile Ads SDK: only the members this app calls. It loads for any unit
// id, answers on the main looper and never reaches a network.
package com.yandex.mobile.ads.appopenad;

import android.app.Activity;

import com.yandex.mobile.ads.common.MobileAds;

public class AppOpenAd {
    private AppOpenAdEventListener listener;

    public void setAdEventListener(AppOpenAdEventListener listener) {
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
