/*
 * Loads and shows one interstitial through the Google Mobile Ads SDK. The loaded ad sits in
 * admobFullAd, and the adIsLoading flag is read by isLoaded and isLoading. load() marks a request
 * as in flight and asks the SDK for an ad. The callback then either stores the ad and resets
 * retryCount, or drops the ad and handles the error: network and invalid-request errors are
 * retried until retryCount reaches retryTimes, and any other error is recorded in MMKV. show()
 * installs AgiInterstitialAdMobFullScreenCallback, which clears admobFullAd when showing fails or
 * the ad is dismissed, and calls load() again after a dismissal.
 */
package free.vpn.unblock.proxy.agivpn.lib.ad.interstitial

import android.annotation.SuppressLint
import android.content.Context

import androidx.fragment.app.FragmentActivity

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

import free.vpn.unblock.proxy.agivpn.lib.ad.listener.OnShowAdCompleteListener
import free.vpn.unblock.proxy.agivpn.common.BaseApp
import free.vpn.unblock.proxy.agivpn.common.util.AGILog
import free.vpn.unblock.proxy.agivpn.common.util.MMKVUtils
import free.vpn.unblock.proxy.agivpn.lib.ad.AgiAdLoaderHelper
import free.vpn.unblock.proxy.agivpn.lib.ad.base.AgiBaseAd

/**
 * 插屏广告：admob 实现
 */
class AgiInterstitialAdMob(context: Context, override val adId: String) : AgiBaseAd() {
    /**
     * Set only by a successful load callback. It is cleared on a load failure and by the
     * full-screen callback on a show failure or a dismissal, so a dismissed ad is not offered
     * again.
     */
    var admobFullAd: InterstitialAd? = null
    
    /**
     * True from the start of load() until either SDK callback runs. While it is set, isLoaded
     * reports false even if an older ad is still held in admobFullAd.
     */
    var adIsLoading: Boolean = false

    override val platform: String
        get() = "admob_interstitial"

    /**
     * All three must hold: an ad object is present, no request is pending, and the inherited
     * isAdExpired() is false.
     */
    override val isLoaded: Boolean
        get() = admobFullAd != null && !adIsLoading && !isAdExpired()

    /**
     * True while a load request is in flight, a first load included.
     */
    override val isLoading: Boolean
        get() = adIsLoading

    init {
        this.context = context
    }

    @SuppressLint("MissingPermission")
    override fun load() {
        val currentAdId = this.adId
        
        super.load()
        // Any throwable raised after super.load() while starting the request is swallowed by the
        // outer catch, so this part never throws to the caller.
        try {
            //加载前判断下广告是否过期了
            if (isAdExpired()) {
                dottingExpiredAd()
                loadPlacement = "auto_load_after_expired"
            }
            adIsLoading = true
            AGILog.w("ad_interstitial_admob", "load %s ad, id %s, placement %s", "admob_interstitial", currentAdId, placementName)
            // init assigns context, but it is a nullable base property, so the application
            // instance serves as the fallback.
            val context = context ?: BaseApp.getInstance()
            val adRequest = AdRequest.Builder().build()
            // The SDK reports the result later through this callback, so load() reaches
            // dottingLoadAd() before either outcome method runs.
            InterstitialAd.load(context, currentAdId, adRequest, object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    AGILog.w(
                        "ad_interstitial_admob",
                        "load %s ad success, id %s, placement %s, mediationAdapterClassName %s",
                        "admob_interstitial", adId, placementName, ad.responseInfo.mediationAdapterClassName ?: ""
                    )
                    // The SDK may give null here; it is stored as is, while the log line above
                    // substitutes an empty string.
                    mediationAdapterClassName = ad.responseInfo.mediationAdapterClassName
                    admobFullAd = ad
                    adIsLoading = false
                    //广告加载成功
                    dottingLoadedAd()
                    // A success restores the full retry budget, so the next failure chain again
                    // gets up to retryTimes extra attempts.
                    retryCount = 0
                    // The listener is told only after the ad is stored and the flag cleared, so
                    // isLoaded is already true unless the new ad counts as expired.
                    adListenerImpl?.onLoaded()
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    AGILog.w(
                        "ad_interstitial_admob",
                        "load %s ad error %d, id %s, placement %s, mediationAdapterClassName %s",
                        "admob_interstitial", adError.code, adId, placementName, adError.responseInfo?.mediationAdapterClassName ?: ""
                    )
                    // A failed load also discards any ad held from an earlier load, so isLoaded
                    // turns false.
                    admobFullAd = null
                    adIsLoading = false
                    try {
                        // Only network and invalid-request errors are retried, and the retry
                        // starts at once with no delay. For example, with retryTimes 2 there are
                        // at most two extra load() calls before giving up, and exhausting retries
                        // records nothing. Any other code stores the current time under the key
                        // "adId/code".
                        dottingFailedAd(adError.code.toString(), adError.message)
                        //加载广告失败
                        if (adError.code == AdRequest.ERROR_CODE_NETWORK_ERROR
                            || adError.code == AdRequest.ERROR_CODE_INVALID_REQUEST) {
                            //根据错误码重试
                            if (retryCount < retryTimes) {
                                // The count is raised before the nested load() so that call's
                                // failure sees the new value. This callback resets it to zero only
                                // on success.
                                retryCount++
                                load()
                            }
                        } else {
                            //记录加载失败
                            MMKVUtils.putLong(System.currentTimeMillis(), "$currentAdId/${adError.code}")
                        }
                    } catch (e: OutOfMemoryError) {
                        // An OutOfMemoryError while reporting or retrying releases the loader
                        // helper's cache instead of propagating.
                        AgiAdLoaderHelper.releaseCache()
                    }
                }
            })
            //加载广告中
            dottingLoadAd()
        } catch (th: Throwable) {
        }
    }

    /**
     * Runs the base reload() and then a full load(), so the expiry check and retry rules apply as
     * usual.
     */
    override fun reload() {
        super.reload()
        load()
    }

    /**
     * Returns true once the ad has been handed to the SDK to show, not once it is on screen.
     * Returns false when no ad is held or the SDK call throws.
     */
    override fun show(activity: FragmentActivity, listener: OnShowAdCompleteListener?): Boolean {
        val interstitialAd = admobFullAd
        if (null != interstitialAd) {
            try {
                // Keeps the placement name as it was at show time in showStatPlacementName.
                showStatPlacementName = placementName
                // The callback is set before show(activity) so it receives this ad's show,
                // failure, click and dismissal events.
                interstitialAd.setFullScreenContentCallback(
                        AgiInterstitialAdMobFullScreenCallback(this, activity))

                interstitialAd.show(activity)
                return true
            } catch (th: Throwable) {
            }
        }
        return false
    }
}
