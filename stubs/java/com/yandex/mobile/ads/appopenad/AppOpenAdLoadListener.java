// Stand-in for the Yandex Mobile Ads SDK: only the members this app calls. It loads for any unit
// id, answers on the main looper and never reaches a network.
package com.yandex.mobile.ads.appopenad;

import com.yandex.mobile.ads.common.AdRequestError;

public interface AppOpenAdLoadListener {
    void onAdLoaded(AppOpenAd ad);
    void onAdFailedToLoad(AdRequestError error);
}
