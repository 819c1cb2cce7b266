/*
 * Wraps the Yandex interstitial SDK in the app's AgiBaseAd contract. load builds an
 * InterstitialAdLoader for adId. Its callbacks store the ad in yandexFullAd, clear adIsLoading and
 * report to the base class tracking and listener. isLoaded is true only while an ad is held, no
 * load is running and the base class does not report it expired. show attaches an event listener
 * and displays the held ad. Dismissal or a show failure drops the ad, and only dismissal starts
 * the next load.
 */
package free.vpn.unblock.proxy.agivpn.lib.ad.interstitial

import android.annotation.SuppressLint
import android.content.Context

import androidx.fragment.app.FragmentActivity

import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdRequestConfiguration
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.interstitial.InterstitialAd
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader

import free.vpn.unblock.proxy.agivpn.common.BaseApp
import free.vpn.unblock.proxy.agivpn.common.util.AGILog
import free.vpn.unblock.proxy.agivpn.common.util.MMKVUtils
import free.vpn.unblock.proxy.agivpn.lib.ad.AgiAdConfManager
import free.vpn.unblock.proxy.agivpn.lib.ad.AgiAdLoaderHelper
import free.vpn.unblock.proxy.agivpn.lib.ad.base.AgiBaseAd
import free.vpn.unblock.proxy.agivpn.lib.ad.listener.OnShowAdCompleteListener

class AgiInterstitialYandex constructor(context: Context, override val adId: String) : AgiBaseAd() {

    /**
     * Set only in onAdLoaded and cleared on load failure, show failure or dismissal; show returns
     * false while it is null.
     */
    @JvmField
    var yandexFullAd: InterstitialAd? = null
    /**
     * True from the start of load until either load callback runs; while true, isLoaded is false
     * even if an older ad is still held.
     */
    @JvmField
    var adIsLoading: Boolean = false

    /**
     * context is kept in the base class, and load falls back to the application instance when it
     * is null.
     */
    init {
        this.context = context
    }

    override val platform: String
        get() = "yandex_interstitial"

    override val isLoaded: Boolean
        get() = yandexFullAd != null && !adIsLoading && !isAdExpired()

    override val isLoading: Boolean
        get() = adIsLoading

    @SuppressLint("MissingPermission")
    override fun load() {
        val adId = adId
        super.load()
        try {
            // When the held ad has expired, the expiry is reported and this load is tagged with
            // the auto_load_after_expired placement.
            if (isAdExpired()) {
                dottingExpiredAd()
                loadPlacement = "auto_load_after_expired"
            }
            adIsLoading = true
            AGILog.w(
                "ad_interstitial_yandex",
                "load %s ad, id %s, placement %s",
                "yandex_interstitial",
                adId,
                placementName)
            val adLoader = InterstitialAdLoader(
                context ?: BaseApp.getInstance()
            )
            adLoader.setAdLoadListener(object : InterstitialAdLoadListener {
                override fun onAdFailedToLoad(error: AdRequestError) {
                    AGILog.w(
                        "ad_interstitial_yandex",
                        "load %s ad error %d, id %s, placement %s, mediationAdapterClassName %s",
                        "yandex_interstitial",
                        error.code,
                        adId,
                        placementName,
                        "")
                    // A failure also drops any earlier ad, so isLoaded turns false even if one was
                    // ready.
                    yandexFullAd = null
                    adIsLoading = false
                    try {
                        dottingFailedAd(error.code.toString(), error.description)
                        // Error codes 3 and 2 are retried; others record the failure time.
                        if (error.code == 3 || error.code == 2) {
                            // retryCount is reset only on success, so with retryTimes 2 a run of
                            // code 2 or 3 failures triggers at most two extra loads.
                            if (retryCount < retryTimes) {
                                retryCount++
                                load()
                            }
                        } else {
                            // The failure time is stored under a key of the ad id, a slash and the
                            // code, so code 4 gives a key ending in "/4".
                            MMKVUtils.putLong(System.currentTimeMillis(), "$adId/${error.code}")
                        }
                    } catch (e: OutOfMemoryError) {
                        AgiAdLoaderHelper.releaseCache()
                    }
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    AGILog.w(
                        "ad_interstitial_yandex",
                        "load %s ad success, id %s, placement %s, mediationAdapterClassName %s",
                        "yandex_interstitial",
                        adId,
                        placementName,
                        ""
                    )
                    mediationAdapterClassName = ""
                    yandexFullAd = interstitialAd
                    adIsLoading = false
                    dottingLoadedAd()
                    // Resetting here gives the next run of failures a fresh retry budget.
                    retryCount = 0
                    adListenerImpl?.onLoaded()
                }
            })
            adLoader.loadAd(AdRequestConfiguration.Builder(adId).build())
            // The load is reported only after loadAd returns without throwing.
            dottingLoadAd()
        } catch (throwable: Throwable) {
        }
    }

    /**
     * The base class reload step runs before a fresh load.
     */
    override fun reload() {
        super.reload()
        load()
    }

    /**
     * Returns false when no ad is held or setup throws; true means show was called on the SDK ad,
     * not that it appeared.
     */
    override fun show(activity: FragmentActivity, callback: OnShowAdCompleteListener?): Boolean {
        if (yandexFullAd == null) {
            return false
        }
        try {
            // Records the current placement as the placement of this showing.
            showStatPlacementName = placementName
            yandexFullAd?.setAdEventListener(object : InterstitialAdEventListener {
                override fun onAdShown() {
                    // Called when ad is shown.
                }

                // A show failure drops the ad but, unlike dismissal, starts no new load.
                override fun onAdFailedToShow(adError: AdError) {
                    // Called when an InterstitialAd failed to show.
                    yandexFullAd = null
                    dottingShowFailAd(adError.description, adError.description)
                }

                override fun onAdDismissed() {
                    // Called when ad is dismissed.
                    // Clean resources after Ad dismissed
                    yandexFullAd = null

                    // The ?. calls skip this flag when the manager or its callbacks are null.
                    AgiAdConfManager.getInstance(activity)?.actCallbacks?.pendingFinishActivities = true

                    // Now you can preload the next interstitial ad.
                    load()
                }

                override fun onAdClicked() {
                    // Called when a click is recorded for an ad.
                    dottingClickAd()
                }

                // Show success is reported on impression, since onAdShown does nothing.
                override fun onAdImpression(impressionData: ImpressionData?) {
                    dottingShowSuccessAd()
                }
            })
            yandexFullAd?.show(activity)
            return true
        } catch (ex: Throwable) {
            return false
        }

    }
}
