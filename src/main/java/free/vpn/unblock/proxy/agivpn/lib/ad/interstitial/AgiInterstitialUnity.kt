/*
 * Loads and shows an interstitial through Unity Ads, which returns a placement id instead of an ad
 * object. A successful load stores that id in unityPlacementId, and show() passes it to
 * UnityAds.show. Only INTERNAL_ERROR is retried, capped by retryTimes. Any other error records the
 * current time in MMKV under "adId/errorName". AgiInterstitialUnityShowListener clears the id when
 * showing fails or completes, and reloads after completion.
 */
package free.vpn.unblock.proxy.agivpn.lib.ad.interstitial

import android.content.Context

import androidx.fragment.app.FragmentActivity

import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAdsShowOptions

import free.vpn.unblock.proxy.agivpn.lib.ad.listener.OnShowAdCompleteListener
import free.vpn.unblock.proxy.agivpn.common.util.AGILog
import free.vpn.unblock.proxy.agivpn.common.util.MMKVUtils
import free.vpn.unblock.proxy.agivpn.lib.ad.AgiAdLoaderHelper
import free.vpn.unblock.proxy.agivpn.lib.ad.base.AgiBaseAd

class AgiInterstitialUnity(context: Context, override val adId: String) : AgiBaseAd() {
    /**
     * A non-null value means a placement is ready to show. It is cleared on a load failure, a show
     * failure and a show completion.
     */
    var unityPlacementId: String? = null
    
    var adIsLoading: Boolean = false

    override val platform: String
        get() = "unity_interstitial"

    /**
     * The ready check rests on the stored placement id, not on an ad object, plus the pending flag
     * and the inherited expiry check.
     */
    override val isLoaded: Boolean
        get() = unityPlacementId != null && !adIsLoading && !isAdExpired()

    /**
     * True while a load request is in flight, a first load included.
     */
    override val isLoading: Boolean
        get() = adIsLoading

    init {
        this.context = context
    }

    override fun load() {
        val currentAdId = this.adId
        
        super.load()
        try {
            //加载前判断下广告是否过期了
            if (isAdExpired()) {
                // An expired load is reported and loadPlacement is overwritten before the new
                // request.
                dottingExpiredAd()
                loadPlacement = "auto_load_after_expired"
            }
            adIsLoading = true
            AGILog.w("ad_interstitial_unity", "load %s ad, id %s, placement %s", "unity_interstitial", currentAdId, placementName)
            // UnityAds.load takes only the id and a listener, so the stored context is not used
            // for loading.
            UnityAds.load(currentAdId, object: IUnityAdsLoadListener {
                override fun onUnityAdsAdLoaded(placementId: String) {
                    AGILog.w("ad_interstitial_unity", "load %s ad success, id %s, placement %s", "unity_interstitial", adId, placementName)
                    // Stores the id reported by the SDK, which is what show() later passes back.
                    unityPlacementId = placementId
                    adIsLoading = false
                    // 广告加载成功
                    dottingLoadedAd()
                    retryCount = 0
                    adListenerImpl?.onLoaded()
                }

                override fun onUnityAdsFailedToLoad(placementId: String, error: UnityAds.UnityAdsLoadError, message: String) {
                    try {
                        AGILog.w("ad_interstitial_unity", "load %s ad error %s, id %s, placement %s", "unity_interstitial", error.name, adId, placementName)
                    } catch (ignored: Exception) {
                    }
                    unityPlacementId = null
                    adIsLoading = false
                    try {
                        // The enum name serves as the error code, for example "INTERNAL_ERROR".
                        // Only that value triggers an immediate retry, and any other value stores
                        // the current time under "adId/NAME".
                        dottingFailedAd(error.name, message)
                        // 加载广告失败
                        if (error == UnityAds.UnityAdsLoadError.INTERNAL_ERROR) {
                            // 根据错误码重试
                            if (retryCount < retryTimes) {
                                // Raised before the nested load(); the count returns to zero only
                                // on a successful load.
                                retryCount++
                                load()
                            }
                        } else {
                            // 记录加载失败
                            MMKVUtils.putLong(System.currentTimeMillis(), "$adId/${error.name}")
                        }
                    } catch (e: OutOfMemoryError) {
                        // An OutOfMemoryError during reporting or retrying releases the loader
                        // helper's cache.
                        AgiAdLoaderHelper.releaseCache()
                    }
                }
            })
            // 加载广告中
            dottingLoadAd()
        } catch (th: Throwable) {
        }
    }

    override fun reload() {
        super.reload()
        load()
    }

    /**
     * Returns true once UnityAds.show has been called with the stored id, or false when no id is
     * held or the call throws.
     */
    override fun show(activity: FragmentActivity, listener: OnShowAdCompleteListener?): Boolean {
        val placementId = unityPlacementId
        if (null != placementId) {
            try {
                showStatPlacementName = placementName
                // A new listener is created for each show and tied to this wrapper and the
                // activity.
                UnityAds.show(activity, placementId, UnityAdsShowOptions(),
                    AgiInterstitialUnityShowListener(this, activity))
                return true
            } catch (th: Throwable) {
            }
        }
        return false
    }
}
