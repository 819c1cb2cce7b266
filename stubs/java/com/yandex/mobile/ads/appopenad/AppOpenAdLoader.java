// Stand-in for the Yandex Mobile Ads SDK: only the members this app calls. It loads for any unit
// id, answers on the main looper and never reaches a network.
package com.yandex.mobile.ads.appopenad;

import android.content.Context;

import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.MobileAds;

public class AppOpenAdLoader {
    private AppOpenAdLoadListener listener;

    public AppOpenAdLoader(Context context) {
    }

    public void setAdLoadListener(AppOpenAdLoadListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequestConfiguration configuration) {
        MobileAds.post(() -> {
            if (listener == null) return;
            String id = configuration.getAdUnitId();
            if (id == null || id.isEmpty()) {
                listener.onAdFailedToLoad(new AdRequestError(1, "no ad unit id"));
            } else {
                listener.onAdLoaded(new AppOpenAd());
            }
        });
    }
}
