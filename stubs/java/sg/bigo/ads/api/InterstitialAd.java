// Stand-in for the BIGO Ads SDK: only the members this app calls. It loads for any slot id,
// answers on the main looper and never reaches a network.
package sg.bigo.ads.api;

import sg.bigo.ads.BigoAdSdk;

public class InterstitialAd {
    private AdInteractionListener listener;
    private boolean destroyed;

    public void setAdInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    /** Opened, impression, then closed. */
    public void show() {
        BigoAdSdk.post(() -> {
            if (listener == null) return;
            if (destroyed) {
                listener.onAdError(new AdError(1002, "ad destroyed"));
                return;
            }
            listener.onAdOpened();
            listener.onAdImpression();
            listener.onAdClosed();
        });
    }

    public void destroy() {
        destroyed = true;
    }
}
