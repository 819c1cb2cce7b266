// Stand-in for the Unity Ads SDK: only the members this app calls. It loads for any placement id,
// answers on the main looper and never reaches a network.
package com.unity3d.ads;

public interface IUnityAdsInitializationListener {
    void onInitializationComplete();
    void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message);
}
