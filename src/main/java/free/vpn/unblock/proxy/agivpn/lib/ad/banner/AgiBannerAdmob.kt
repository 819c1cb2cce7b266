/*
 * Wraps an AdMob AdView as an AgiBaseAd banner. The constructor binds the view to the ad unit id
 * and installs an inner listener. load() sends a request through the view, and the listener's
 * callbacks set isLoaded and report load, impression, failure and click events through the base
 * class's dotting methods. The loading state is read live from the view rather than stored here,
 * and show() returns false.
 */
package free.vpn.unblock.proxy.agivpn.lib.ad.banner

import android.annotation.SuppressLint
import android.content.Context

import androidx.fragment.app.FragmentActivity

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

import free.vpn.unblock.proxy.agivpn.lib.ad.listener.OnShowAdCompleteListener
import free.vpn.unblock.proxy.agivpn.common.util.AGILog
import free.vpn.unblock.proxy.agivpn.lib.ad.AgiAdLoaderHelper
import free.vpn.unblock.proxy.agivpn.lib.ad.base.AgiBaseAd

class AgiBannerAdmob(context: Context, val adView: AdView, override val adId: String) :
    AgiBaseAd() {
    /**
     * getCommonParamMap splits this value on "_", so events report ad_plat "admob" and ad_format
     * "banner".
     */
    override val platform = "admob_banner"

    override var isLoaded = false

    init {
        this.context = context
        adView.adUnitId = adId
        // The listener is an inner class, so its callbacks update this ad's isLoaded and
        // retryCount directly.
        adView.adListener = AdmobAdListener()
    }

    inner class AdmobAdListener : AdListener() {
        override fun onAdClosed() {

        }

        override fun onAdOpened() {
        }

        /**
         * The success stat is tied to the impression rather than to opening, and it also bumps the
         * counter shared by all ads.
         */
        override fun onAdImpression() {
            dottingShowSuccessAd()
        }

        override fun onAdLoaded() {
            AGILog.w("ad-admobBanner", "load %s ad success, id %s, placement %s", platform, adId, placementName)
            isLoaded = true
            dottingLoadedAd()
            // Resetting the counter gives a later failure the full retry budget again.
            retryCount = 0
        }

        override fun onAdFailedToLoad(adError: LoadAdError) {
            val errorCode = adError.code

            AGILog.w(
                "ad-admobBanner",
                "load %s ad error %d, id %s, placement %s",
                platform,
                errorCode,
                adId,
                placementName
            )

            isLoaded = false
            try {
                dottingFailedAd(errorCode.toString(), adError.getMessage());
                // Only network and invalid-request errors retry. Each retry calls load() again, so
                // with retryTimes = 2 at most two extra requests follow consecutive failures. The
                // default of 0 means no retry.
                if (errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR || errorCode == AdRequest.ERROR_CODE_INVALID_REQUEST) {
                    if (retryCount < retryTimes) {
                        retryCount++
                        load()
                    }
                }
            } catch (oom: OutOfMemoryError) {
                // Only OutOfMemoryError is caught here; any other throwable from logging or
                // retrying propagates.
                AgiAdLoaderHelper.releaseCache()
            }
        }

        override fun onAdSwipeGestureClicked() {
        }

        override fun onAdClicked() {
            AGILog.w("ad-admobBanner", "click %s ad, id %s, placement %s", platform, adId, placementName)
            dottingClickAd()
        }
    }

    /**
     * Reading the view means checks such as LoadAdRunnable's see a pending request as soon as
     * loadAd is issued.
     */
    override val isLoading: Boolean
        get() = adView.isLoading

    @SuppressLint("MissingPermission")
    override fun load() {
        // The super call lazily creates the shared main-looper handler.
        super.load()
        try {
            if (!isLoading) {
                // Clearing first stops a stale true from an earlier load surviving while the new
                // request is pending.
                isLoaded = false

                AGILog.w("ad-admobBanner", "load %s ad, id %s, placement %s", platform, adId, placementName)
                adView.loadAd(AdRequest.Builder().build())
                // This stamps loadTimestamp, which the listener's success and failure events
                // measure cost_time against.
                dottingLoadAd()
            }
        } catch (oom: Throwable) {

        }
    }

    /**
     * Always false for this banner.
     */
    override fun show(activity: FragmentActivity, listener: OnShowAdCompleteListener?): Boolean {
        return false
    }
}
