/*
 * Sends Bigo interaction events back to its AgiInterstitialBigo wrapper. Impressions, clicks and
 * errors go to the wrapper's dotting methods. bigoFullAd is cleared as soon as the ad opens, so
 * isLoaded is false while it is on screen. On close, the shown ad is destroyed, the pending-finish
 * flag is set and the next load starts.
 */
package free.vpn.unblock.proxy.agivpn.lib.ad.interstitial

import android.app.Activity

import free.vpn.unblock.proxy.agivpn.lib.ad.AgiAdConfManager

import sg.bigo.ads.api.AdError
import sg.bigo.ads.api.AdInteractionListener
import sg.bigo.ads.api.InterstitialAd

class AgiInterstitialBigoInteractionListener(
    private val ad: AgiInterstitialBigo,
    private val interstitialAd: InterstitialAd,
    private val activity: Activity
) : AdInteractionListener {
    override fun onAdError(error: AdError) {
        ad.bigoFullAd = null
        ad.dottingShowFailAd(error.code.toString(), error.message)
    }

    override fun onAdOpened() {
        ad.bigoFullAd = null
    }

    override fun onAdClosed() {
        // Destroys the instance given at construction, because the wrapper's bigoFullAd is already
        // null after onAdOpened.
        interstitialAd.destroy()
        ad.bigoFullAd = null
        // Set only when both the manager and its actCallbacks are non-null.
        AgiAdConfManager.getInstance(activity)?.actCallbacks?.pendingFinishActivities = true
        ad.load()
    }

    override fun onAdImpression() {
        ad.dottingShowSuccessAd()
    }

    override fun onAdClicked() {
        ad.dottingClickAd()
    }
}
