// Stand-in for the BIGO Ads SDK: only the members this app calls. It loads for any slot id,
// answers on the main looper and never reaches a network.
package sg.bigo.ads.api;

public interface AdInteractionListener {
    void onAdError(AdError error);
    void onAdImpression();
    void onAdClicked();
    void onAdOpened();
    void onAdClosed();
}
