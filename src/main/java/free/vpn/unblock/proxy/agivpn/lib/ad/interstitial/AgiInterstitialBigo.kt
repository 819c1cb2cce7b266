/*
 * Loads and shows one interstitial through the Bigo Ads SDK. The loaded ad is kept in bigoFullAd,
 * with the adIsLoading flag tracking whether a request is in flight. load() builds a fresh loader
 * for the slot adId and attaches a listener. That listener either stores the ad and resets
 * retryCount, or clears the ad and retries on error codes 1001 or 1003 until retryTimes is
 * reached, recording any other code in MMKV under "adId/code". show() attaches
 * AgiInterstitialBigoInteractionListener, which clears the ad once it opens and starts a new load
 * when it closes.
 */
package free.vpn.unblock.proxy.agivpn.lib.ad.interstitial

import android.annotation.SuppressLint
import android.content.Context

import androidx.fragment.app.FragmentActivity

import free.vpn.unblock.proxy.agivpn.lib.ad.listener.OnShowAdCompleteListener
import free.vpn.unblock.proxy.agivpn.common.util.AGILog
import free.vpn.unblock.proxy.agivpn.common.util.MMKVUtils
import free.vpn.unblock.proxy.agivpn.lib.ad.AgiAdLoaderHelper
import free.vpn.unblock.proxy.agivpn.lib.ad.base.AgiBaseAd

import sg.bigo.ads.api.AdError
import sg.bigo.ads.api.AdLoadListener
import sg.bigo.ads.api.InterstitialAd
import sg.bigo.ads.api.InterstitialAdLoader
import sg.bigo.ads.api.InterstitialAdRequest

class AgiInterstitialBigo(context: Context, override val adId: String) : AgiBaseAd() {
    /**
     * Cleared on a load error, on a show error, on open and on close, so a non-null value is an ad
     * that has not been opened yet.
     */
    var bigoFullAd: InterstitialAd? = null
    
    /**
     * Raised before the loader is built and cleared by either listener method. While it is set,
     * isLoaded stays false.
     */
    var adIsLoading: Boolean = false

    override val platform: String
        get() = "bigo_interstitial"

    override val isLoaded: Boolean
        get() = bigoFullAd != null && !adIsLoading && !isAdExpired()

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
        try {
            //加载前判断下广告是否过期了
            if (isAdExpired()) {
                // An expired ad is reported and loadPlacement is overwritten before the new
                // request is sent.
                dottingExpiredAd()
                loadPlacement = "auto_load_after_expired"
            }
            adIsLoading = true
            AGILog.w("ad_interstitial_bigo", "load %s ad, id %s, placement %s", "bigo_interstitial", currentAdId, placementName)
            // A new loader is built on every call, and the listener is attached before loadAd so
            // the result reaches it.
            InterstitialAdLoader.Builder()
                     .withAdLoadListener(object : AdLoadListener<InterstitialAd> {
                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        AGILog.w(
                            "ad_interstitial_bigo",
                            "load %s ad success, id %s, placement %s",
                            "bigo_interstitial", adId, placementName
                        )
                        // Replaces any earlier ad object without destroying it.
                        bigoFullAd = interstitialAd
                        adIsLoading = false
                        //广告加载成功
                        dottingLoadedAd()
                        // Success resets the retry count so later failures get the full retryTimes
                        // budget again.
                        retryCount = 0
                        adListenerImpl?.onLoaded()
                    }

                    override fun onError(error: AdError) {
                        // Logging is wrapped in its own try so a failure there cannot skip the
                        // state reset below.
                        try {
                            AGILog.w(
                                "ad_interstitial_bigo",
                                "load %s ad error %d, id %s, placement %s",
                                "bigo_interstitial", error.code, adId, placementName
                            )
                        } catch (ignored: Exception) {
                        }
                        bigoFullAd = null
                        adIsLoading = false
                        try {
                            // Only codes 1003 and 1001 trigger an immediate retry, capped by
                            // retryTimes. Any other code stores the current time under
                            // "adId/code", and exhausted retries store nothing.
                            dottingFailedAd(error.code.toString(), error.message)
                            //加载广告失败
                            if (error.code == 1003 || error.code == 1001){
                                //根据错误码重试
                                if (retryCount < retryTimes) {
                                    retryCount++
                                    load()
                                }
                            } else {
                                //记录加载失败
                                MMKVUtils.putLong(System.currentTimeMillis(), "$currentAdId/${error.code}")
                            }
                        } catch (e: OutOfMemoryError) {
                            // An OutOfMemoryError during reporting or retrying releases the loader
                            // helper's cache.
                            AgiAdLoaderHelper.releaseCache()
                        }
                    }
                }).build().loadAd(InterstitialAdRequest.Builder().withSlotId(currentAdId).build()
                )
            //加载广告中
            dottingLoadAd()
        } catch (th: Throwable) {
        }
    }

    override fun reload() {
        super.reload()
        load()
    }

    /**
     * Returns true once show() is called on the held ad, or false when none is held or the call
     * throws. No activity is passed to the SDK here.
     */
    override fun show(activity: FragmentActivity, listener: OnShowAdCompleteListener?): Boolean {
        val interstitialAd = bigoFullAd
        if (null != interstitialAd) {
            try {
                showStatPlacementName = placementName
                // The listener gets the ad object itself, so onAdClosed can destroy this exact
                // instance after bigoFullAd has been cleared on open.
                interstitialAd.setAdInteractionListener(
                    AgiInterstitialBigoInteractionListener(this, interstitialAd, activity))
                interstitialAd.show()
                return true
            } catch (th: Throwable) {
            }
        }
        return false
    }
}
