/*
 * Decides whether one ad should start loading. With checkPriorAds set, it first yields to any
 * already-loaded ad listed before it in its placement. It then loads only when the ad is neither
 * loaded nor loading, and otherwise logs why the load was skipped.
 */
package free.vpn.unblock.proxy.agivpn.lib.ad.base

import free.vpn.unblock.proxy.agivpn.common.util.AGILog
import free.vpn.unblock.proxy.agivpn.lib.ad.AgiAdLoaderHelper

class LoadAdRunnable(val checkPriorAds: Boolean, val ad: AgiBaseAd) : Runnable {
    val reload = false

    override fun run() {
        if (checkPriorAds) {
            // Skip loading when an ad placed before this one in the placement is already loaded
            for (other in AgiAdLoaderHelper.getPlacementAdList(ad.placementName)) {
                if (other === ad) {
                    break
                }
                if (other?.isLoaded == true) {
                    return
                }
            }
        }
        if (reload) {
            ad.reload()
        } else if (!ad.isLoaded && !ad.isLoading) {
            ad.load()
        } else {
            AGILog.w(
                "sd_all_ad",
                "intercept load %s ad, id %s, placement %s, reload %s, isLoaded %s, isLoading %s",
                ad.platform,
                ad.adId,
                ad.placementName,
                if (reload) "true" else "false",
                if (ad.isLoaded) "true" else "false",
                if (ad.isLoading) "true" else "false"
            )
        }
    }
}
