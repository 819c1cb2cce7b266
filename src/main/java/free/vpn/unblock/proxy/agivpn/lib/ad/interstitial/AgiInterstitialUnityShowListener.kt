/*
 * Sends Unity Ads show events back to its AgiInterstitialUnity wrapper. Start, click and failure
 * go to the wrapper's dotting methods, and a failure also clears the stored placement id. A
 * completion clears the id, sets the pending-finish flag and starts the next load.
 */
package free.vpn.unblock.proxy.agivpn.lib.ad.interstitial

import android.app.Activity

import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds

import free.vpn.unblock.proxy.agivpn.lib.ad.AgiAdConfManager

class AgiInterstitialUnityShowListener(
    private val ad: AgiInterstitialUnity,
    private val activity: Activity
) : IUnityAdsShowListener {
    override fun onUnityAdsShowFailure(placementId: String, error: UnityAds.UnityAdsShowError, message: String) {
        ad.unityPlacementId = null
        ad.dottingShowFailAd(error.name, message)
    }

    override fun onUnityAdsShowStart(placementId: String) {
        ad.dottingShowSuccessAd()
    }

    override fun onUnityAdsShowClick(placementId: String) {
        ad.dottingClickAd()
    }

    /**
     * The completion state is not checked, so a skipped ad follows the same path as one watched to
     * the end.
     */
    override fun onUnityAdsShowComplete(placementId: String, state: UnityAds.UnityAdsShowCompletionState) {
        ad.unityPlacementId = null
        // Set only when the manager instance and its actCallbacks are both non-null.
        AgiAdConfManager.getInstance(activity)?.actCallbacks?.pendingFinishActivities = true
        ad.load()
    }
}
