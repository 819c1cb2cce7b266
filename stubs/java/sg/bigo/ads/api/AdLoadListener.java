// Stand-in for the BIGO Ads SDK: only the members this app calls. It loads for any slot id,
// answers on the main looper and never reaches a network.
package sg.bigo.ads.api;

public interface AdLoadListener<T> {
    void onAdLoaded(T ad);
    void onError(AdError error);
}
