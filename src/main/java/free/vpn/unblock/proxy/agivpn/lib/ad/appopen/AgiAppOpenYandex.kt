/*
 * Wraps one Yandex Mobile Ads app open ad unit behind the AgiBaseAd interface, following the same
 * flow as the AdMob version. load builds an AppOpenAdLoader, attaches a load listener and requests
 * the ad id. Success stores the ad, resets retries and notifies the show-helper listener, while
 * failure retries on two error codes or stores a failure time. show sets an event listener and
 * displayingAd, which keeps isLoaded true and blocks load until the ad is dismissed or fails;
 * after that, the next load starts.
 */
package free.vpn.unblock.proxy.agivpn.lib.ad.appopen

import android.content.Context

import androidx.fragment.app.FragmentActivity

import com.yandex.mobile.ads.appopenad.AppOpenAd
import com.yandex.mobile.ads.appopenad.AppOpenAdEventListener
import com.yandex.mobile.ads.appopenad.AppOpenAdLoadListener
import com.yandex.mobile.ads.appopenad.AppOpenAdLoader
import com.yandex.mobile.ads.common.AdRequestConfiguration
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData

import free.vpn.unblock.proxy.agivpn.common.BaseApp
import free.vpn.unblock.proxy.agivpn.common.util.AGILog
import free.vpn.unblock.proxy.agivpn.common.util.MMKVUtils
import free.vpn.unblock.proxy.agivpn.lib.ad.AgiAdLoaderHelper
import free.vpn.unblock.proxy.agivpn.lib.ad.AgiAdShowHelper
import free.vpn.unblock.proxy.agivpn.lib.ad.base.AgiBaseAd
import free.vpn.unblock.proxy.agivpn.lib.ad.listener.OnShowAdCompleteListener

/**
 * The context may be null, in which case load uses the application instance.
 */
class AgiAppOpenYandex(context: Context?, override val adId: String) : AgiBaseAd() {
    var appOpenAd: AppOpenAd? = null
    var adIsLoading = false
    var displayingAd = false

    init {
        this.context = context
    }

    override val platform: String
        get() = "yandex_" + "appOpen"
    /**
     * Because && binds tighter than ||, an ad on screen counts as loaded. Otherwise the ad must be
     * held, not mid-load and not expired.
     */
    override val isLoaded: Boolean
        get() = displayingAd || appOpenAd != null && !adIsLoading && !isAdExpired()
    override val isLoading: Boolean
        get() = adIsLoading

    override fun load() {
        val adId: String = adId
        // Base bookkeeping runs first, even when the display check below skips the request.
        super.load()
        if (displayingAd) {
            return
        }
        try {
            if (isAdExpired()) {
                dottingExpiredAd()
                // Tags the new request as a reload after expiry.
                loadPlacement = "auto_load_after_expired"
            }
            adIsLoading = true
            AGILog.w("ad_" + "yandex_app_open", "load %s ad, id %s, placement %s", "yandex_" + "appOpen", adId, placementName)
            var c = context
            if (null == c) {
                c = BaseApp.getInstance()
            }
            // A new loader is made for each request. Its listener is set before loadAd, so the
            // result of this request reaches it.
            val adLoader: AppOpenAdLoader = AppOpenAdLoader(c)
            adLoader.setAdLoadListener(object : AppOpenAdLoadListener {

                override fun onAdLoaded(ad: AppOpenAd) {
                    AGILog.w(
                        "ad_" + "yandex_app_open",
                        "load %s ad success, id %s, placement %s",
                        "yandex_" + "appOpen",
                        adId,
                        placementName
                    )
                    appOpenAd = ad
                    adIsLoading = false
                    dottingLoadedAd()
                    // Success restores the full retry budget.
                    retryCount = 0
                    val listener: AgiAdShowHelper.AdListener? = adListenerImpl
                    if (null != listener) {
                        listener.onLoaded()
                    }
                }

                override fun onAdFailedToLoad(error: AdRequestError) {
                    AGILog.w(
                        "ad_" + "yandex_app_open",
                        "load %s ad error %d, id %s, placement %s",
                        "yandex_" + "appOpen",
                        error.code,
                        adId,
                        placementName
                    )
                    appOpenAd = null
                    adIsLoading = false
                    try {
                        dottingFailedAd(error.code.toString(), error.getDescription())
                        // Retry only on error codes 3 and 2
                        if (error.code == 3 || error.code == 2) {
                            // Retries recursively from the callback until retryCount reaches
                            // retryTimes; only a successful load resets the count.
                            if (retryCount < retryTimes) {
                                retryCount++
                                load()
                            }
                        } else {
                            // For non-retried errors, the failure time is stored under the ad id
                            // plus the error code.
                            val keyPrefix: String = adId + "/" + error.code
                            MMKVUtils.putLong(System.currentTimeMillis(), keyPrefix)
                        }
                    } catch (e: OutOfMemoryError) {
                        // If memory runs out, the shared ad cache is released instead of letting
                        // the callback crash.
                        AgiAdLoaderHelper.releaseCache()
                    }
                }
            })
            adLoader.loadAd(AdRequestConfiguration.Builder(adId).build())
            // Counted as a load attempt once the request has been issued.
            dottingLoadAd()
        } catch (ignored: Throwable) {
        }
    }

    override fun reload() {
        super.reload()
        // Reload is skipped while the ad is on screen.
        if (displayingAd) {
            return
        }
        load()
    }

    override fun show(activity: FragmentActivity, listener: OnShowAdCompleteListener?): Boolean {
        if (displayingAd) {
            return false
        }
        try {
            if (null != appOpenAd) {
                // Captures the placement now, since checkAd may later overwrite placementName.
                showStatPlacementName = placementName
                appOpenAd!!.setAdEventListener(
                    object : AppOpenAdEventListener {
                        // Show success is reported from onAdImpression rather than here.
                        override fun onAdShown() {}
                        override fun onAdFailedToShow(error: com.yandex.mobile.ads.common.AdError) {

                            appOpenAd = null
                            displayingAd = false
                            listener?.onShowAdComplete()
                            // The error description is passed as both the code and the message.
                            dottingShowFailAd(error.getDescription(), error.getDescription())
                            load()
                        }

                        override fun onAdDismissed() {

                            // The shown ad cannot be reused, so it is dropped and a fresh one is
                            // requested.
                            appOpenAd = null
                            displayingAd = false
                            listener?.onShowAdComplete()
                            load()
                        }

                        override fun onAdClicked() {
                                dottingClickAd()
                        }

                        override fun onAdImpression(impressionData: ImpressionData?) {
                            dottingShowSuccessAd()
                        }
                    })
                // Set before show, so load and a second show stay blocked while the ad is up.
                displayingAd = true
                appOpenAd!!.show(activity)
                return true
            }
        } catch (ignored: Exception) {
            // Nothing is on screen after a failed show, so load and show are not blocked.
            displayingAd = false
        }
        // False when no ad was held or the show failed; the caller goes on without it.
        return false
    }

}
