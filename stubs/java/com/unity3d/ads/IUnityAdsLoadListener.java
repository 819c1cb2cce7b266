// Stand-in for the Unity Ads SDK: only the members this app calls. It loads for any placement id,
// answers on the main looper and never reaches a network.
package com.unity3d.ads;

public interface IUnityAdsLoadListener {
    void onUnityAdsAdLoaded(String placementId);
    void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message);
}
