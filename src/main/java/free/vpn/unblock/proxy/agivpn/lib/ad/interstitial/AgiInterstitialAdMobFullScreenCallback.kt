/*
 * Sends AdMob full-screen events back to its AgiInterstitialAdMob wrapper. Show start, failure and
 * click go to the wrapper's dotting methods. Both failure and dismissal clear admobFullAd, and a
 * dismissal also starts the next load.
 */
package free.vpn.unblock.proxy.agivpn.lib.ad.interstitial

import android.app.Activity

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

import free.vpn.unblock.proxy.agivpn.lib.ad.AgiAdConfManager

class AgiInterstitialAdMobFullScreenCallback(
    private val ad: AgiInterstitialAdMob,
    private val activity: Activity
) : FullScreenContentCallback() {
    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        ad.admobFullAd = null
        ad.dottingShowFailAd(adError.code.toString(), adError.message)
    }

    override fun onAdShowedFullScreenContent() {
        ad.dottingShowSuccessAd()
    }

    override fun onAdDismissedFullScreenContent() {
        ad.admobFullAd = null
        // Set only when the manager instance and its actCallbacks are both non-null; otherwise the
        // line is skipped.
        AgiAdConfManager.getInstance(activity)?.actCallbacks?.pendingFinishActivities = true
        ad.load()
    }

    override fun onAdClicked() {
        ad.dottingClickAd()
    }
}
