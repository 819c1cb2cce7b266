/*
 * Wraps one Google Mobile Ads app open ad unit behind the AgiBaseAd interface. load requests an ad
 * with a default AdRequest. The load callback either stores the ad, clears the loading flag,
 * reports stats and tells the attached show-helper listener, or on failure retries or records the
 * failure time. show installs a full-screen callback and sets displayingAd, which blocks load and
 * keeps isLoaded true; dismissal or a show error clears the ad and starts the next load. The three
 * fields are shared between these paths and the SDK callbacks.
 */
package free.vpn.unblock.proxy.agivpn.lib.ad.appopen

import android.content.Context

import androidx.fragment.app.FragmentActivity

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd

import free.vpn.unblock.proxy.agivpn.common.BaseApp
import free.vpn.unblock.proxy.agivpn.common.util.AGILog
import free.vpn.unblock.proxy.agivpn.common.util.MMKVUtils
import free.vpn.unblock.proxy.agivpn.lib.ad.AgiAdLoaderHelper
import free.vpn.unblock.proxy.agivpn.lib.ad.AgiAdShowHelper
import free.vpn.unblock.proxy.agivpn.lib.ad.base.AgiBaseAd
import free.vpn.unblock.proxy.agivpn.lib.ad.listener.OnShowAdCompleteListener

class AgiAppOpenAdmob(context: Context, override val adId: String) : AgiBaseAd() {
    /**
     * Held until shown, and set to null after dismissal, a show error or a failed load.
     */
    var appOpenAd: AppOpenAd? = null
    var adIsLoading = false
    /**
     * True from the show call until dismissal or a show error.
     */
    var displayingAd = false

    init {
        this.context = context
    }

    override val platform: String
        get() = "admob" + "_" + "appOpen"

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
        // Base bookkeeping runs before the display check, so it also happens when the request is
        // skipped.
        super.load()
        // Loading while an ad is on screen is skipped; the dismiss and show-error callbacks start
        // the next load.
        if (displayingAd) {
            return
        }
        try {
            // An expired ad is reported, and the new request is tagged as an automatic reload.
            if (isAdExpired()) {
                dottingExpiredAd()
                loadPlacement = "auto_load_after_expired"
            }
            adIsLoading = true
            AGILog.w("ad_" + "admob_app_open", "load %s ad, id %s, placement %s", "admob" + "_" + "appOpen", adId, placementName)
            // Falls back to the application instance when no context was given.
            var c = context
            if (null == c) {
                c = BaseApp.getInstance()
            }
            val builder: AdRequest.Builder = AdRequest.Builder()
            val request: AdRequest = builder.build()
            AppOpenAd.load(
                c, adId, request,
                object : AppOpenAd.AppOpenAdLoadCallback() {
                    override fun onAdLoaded(ad: AppOpenAd) {
                        AGILog.w(
                            "ad_" + "admob_app_open",
                            "load %s ad success, id %s, placement %s",
                            "admob" + "_" + "appOpen",
                            adId,
                            placementName
                        )
                        appOpenAd = ad
                        adIsLoading = false
                        dottingLoadedAd()
                        // A success resets the retry budget for later failures.
                        retryCount = 0
                        val listener: AgiAdShowHelper.AdListener? = adListenerImpl
                        if (null != listener) {
                            listener.onLoaded()
                        }
                    }

                    override fun onAdFailedToLoad(error: LoadAdError) {
                        val ec: Int = error.code
                        AGILog.w(
                            "ad_" + "admob_app_open",
                            "load %s ad error %d, id %s, placement %s",
                            "admob" + "_" + "appOpen",
                            ec,
                            adId,
                            placementName
                        )
                        appOpenAd = null
                        adIsLoading = false
                        try {
                            dottingFailedAd(ec.toString(), error.getMessage())
                            // Retry only on invalid-request (1) and network (2) errors
                            if (ec == 2 || ec == 1) {
                                // Each retry calls load again from inside the callback. With
                                // retryTimes of 2, a run of network errors gives the first try
                                // plus two retries, and the count only resets on success.
                                if (retryCount < retryTimes) {
                                    retryCount++
                                    load()
                                }
                            } else {
                                // For other errors, the failure time is stored under the ad id
                                // plus the error code.
                                val keyPrefix: String = adId + "/" + error.code
                                MMKVUtils.putLong(System.currentTimeMillis(), keyPrefix)
                            }
                        } catch (e: OutOfMemoryError) {
                            // If memory runs out while reporting or retrying, the shared ad cache
                            // is released instead of letting the callback crash.
                            AgiAdLoaderHelper.releaseCache()
                        }
                    }
                })
            // Recorded once the request is issued; the result arrives later through the callback.
            dottingLoadAd()
        } catch (ignored: Throwable) {
        }
    }

    override fun reload() {
        super.reload()
        if (displayingAd) {
            return
        }
        load()
    }

    override fun show(activity: FragmentActivity, listener: OnShowAdCompleteListener?): Boolean {
        // A second show while an ad is displayed returns false.
        if (displayingAd) {
            return false
        }
        try {
            if (null != appOpenAd) {
                // Keeps the placement name from show time, since later checkAd calls may overwrite
                // placementName.
                showStatPlacementName = placementName
                appOpenAd!!.fullScreenContentCallback = object : FullScreenContentCallback() {
                    override fun onAdClicked() {
                        dottingClickAd()
                    }

                    // Clears the ad before notifying the caller, then loads a replacement.
                    override fun onAdFailedToShowFullScreenContent(error: AdError) {
                        appOpenAd = null
                        displayingAd = false
                        listener?.onShowAdComplete()
                        dottingShowFailAd(error.code.toString(), error.message)
                        load()
                    }

                    override fun onAdShowedFullScreenContent() {
                        dottingShowSuccessAd()
                    }

                    override fun onAdDismissedFullScreenContent() {
                        appOpenAd = null
                        displayingAd = false
                        listener?.onShowAdComplete()
                        load()
                    }
                }
                // Set before show, so a load or second show during display is blocked.
                displayingAd = true
                appOpenAd!!.show(activity)
            }
            return true
        } catch (ignored: Exception) {
        }
        return false
    }


}
