/*
 * Picks a ready ad for a screen and reports the expectation to stats. A builder collects the
 * activity, placement keys, VPN country and subscription flag, and the constructor copies them and
 * registers the helper as an observer of the activity lifecycle. checkAd maps each key through the
 * config manager's timing map to a placement, attaches the shared inner listener to that
 * placement's ads, returns the first loaded one and reorders the waterfall. When nothing is
 * loaded, dottingNoAd reports a show failure on every ad of the last matched placement. onDestroy
 * detaches the listeners and the observer.
 */
package free.vpn.unblock.proxy.agivpn.lib.ad

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import free.vpn.unblock.proxy.agivpn.lib.ad.appopen.AgiAppOpenAdmob
import free.vpn.unblock.proxy.agivpn.lib.ad.base.AdPlacementAttr
import free.vpn.unblock.proxy.agivpn.lib.ad.base.AgiBaseAd
import free.vpn.unblock.proxy.agivpn.lib.ad.base.StatUtil
import free.vpn.unblock.proxy.agivpn.lib.ad.config.AgiAdWrapper
import free.vpn.unblock.proxy.agivpn.lib.ad.config.ShowAdTiming
import free.vpn.unblock.proxy.agivpn.lib.ad.interstitial.AgiInterstitialBigo
import free.vpn.unblock.proxy.agivpn.lib.ad.interstitial.AgiInterstitialUnity
import free.vpn.unblock.proxy.agivpn.lib.ad.interstitial.AgiInterstitialYandex

import java.util.Collections

/**
 * Ad show helper
 */
class AgiAdShowHelper(builder: AdShowBuilder) : LifecycleObserver {
    val activity: FragmentActivity
    val showPlacements: ArrayList<String>?
    val vpnCountry: String?
    val isSubscribed: Boolean
    /**
     * Only onDestroy reads this: a positive value there makes it report a missing ad once and
     * reset the value to zero.
     */
    var startWaitAdTimestamp: Long = 0
    /**
     * Placement of the last timing entry that checkAd matched. dottingNoAd reports against it, so
     * checkAd must run first. It stays null if no key had a timing entry.
     */
    var statPlacement: String? = null
    /**
     * One listener instance is shared by every ad that checkAd touches. As an inner class
     * instance, it references this helper.
     */
    val insideAdListenerImpl = AdListener()
    /**
     * Returns null for subscribers before any stats or config are touched. Otherwise it walks the
     * placement keys in order, stops at the first placement that has a loaded ad, and returns that
     * ad or null.
     */
    fun checkAd(): AgiBaseAd? {
        if (isSubscribed) {
            return null
        }
        val map = AgiAdConfManager.timingMap
        // Clears the manager's disallowAd flag on every non-subscribed check, whether or not an ad
        // turns up. The safe calls skip this when the manager or its callbacks are null.
        AgiAdConfManager.getInstance(activity)?.actCallbacks?.disallowAd = false
        var foundAd: AgiBaseAd? = null
        if (showPlacements != null && showPlacements!!.isNotEmpty()) {
            for (showPlacement in showPlacements!!) {
                // Keys without a timing entry are skipped, so statPlacement keeps the value of the
                // last key that had one.
                val showAdTiming: ShowAdTiming = map[showPlacement] as? ShowAdTiming ?: continue
                statPlacement = showAdTiming.placement
                val adPlacementAttr: AdPlacementAttr? = AgiAdConfManager.adPlacements[statPlacement] as AdPlacementAttr?
                if (adPlacementAttr != null) {
                    val ads: MutableList<AgiAdWrapper> = adPlacementAttr.ads
                    // Every ad of the placement gets the placement name, the country and the
                    // shared listener, not just the one returned, so any of them can report back.
                    for (adWrapper in ads) {
                        val baseAd: AgiBaseAd = adWrapper.ad
                        baseAd.placementName = statPlacement
                        baseAd.vpnCountry = vpnCountry
                        // Only the first loaded ad in list order is taken; later loaded ads keep
                        // their place.
                        if (baseAd.isLoaded && null == foundAd) {
                            foundAd = adWrapper.ad
                            foundAd.adListenerImpl = insideAdListenerImpl
                        } else {
                            adWrapper.ad.adListenerImpl = insideAdListenerImpl
                        }
                    }
                }
                // No loaded ad here, so the next key's placement is tried.
                if (null == foundAd) continue
                // Move the found waterfall ad behind the next waterfall ad of the placement
                val placementAttr: AdPlacementAttr? = AgiAdConfManager.adPlacements[statPlacement] as AdPlacementAttr?
                if (placementAttr != null) {
                    val ads: MutableList<AgiAdWrapper> = placementAttr.ads
                    val size: Int = ads.size
                    var first = -1
                    var atFirst = first
                    // Only wrappers with mode 2 are considered. For modes [2 (found), 1, 2], first
                    // becomes 0 and atFirst becomes 2, so the swap moves the found ad to index 2.
                    // If no later mode-2 wrapper follows, nothing moves.
                    for (idx in 0 until size) {
                        val wrapper: AgiAdWrapper = ads[idx]
                        if (wrapper?.agiAdMode == 2) {
                            if (wrapper?.ad === foundAd) {
                                first = idx
                            } else if (first >= 0) {
                                atFirst = idx
                                break
                            }
                        }
                    }
                    if (first >= 0 && atFirst >= 0 && first < atFirst) {
                        Collections.swap(ads, first, atFirst)
                    }
                }
                // A found ad ends the search and leaves statPlacement at this placement.
                break
            }
            // This runs whether or not an ad was found, so the expectation event is logged also
            // when the screen gets nothing.
            val placement = statPlacement
            if (null != placement) {
                val param: MutableMap<Any, Any?> = HashMap()
                param["ad_place"] = placement
                if (null != foundAd) {
                    val loadPlacement: String? = foundAd.dottingLoadPlacement
                    if (null != loadPlacement) {
                        param["load_time"] = loadPlacement
                    }
                    val desc: String? = foundAd.desc
                    if (null != desc) {
                        param["ad_id_desc"] = desc
                    }
                }
                var platform: String? = null
                // The label depends on the placement name and the ad's class. With no ad found, an
                // app_open placement yields yandex_appOpen and any other placement yields
                // admob_interstitial.
                platform = if (placement.contains("app_open", true)) {
                    if (foundAd is AgiAppOpenAdmob)
                        "admob_appOpen"
                    else
                        "yandex_appOpen"
                } else {
                    if (foundAd is AgiInterstitialBigo) "bigo_interstitial" else if (foundAd is AgiInterstitialUnity) "unity_interstitial" else if (foundAd is AgiInterstitialYandex) "yandex_interstitial" else "admob_interstitial"
                }
                // Splits the label at the underscore; for example, bigo_interstitial gives ad_plat
                // bigo and ad_format interstitial.
                val split = platform.split("_".toRegex()).toTypedArray()
                param["ad_plat"] = split[0]
                param["ad_format"] = split[1]
                StatUtil.logEvent("ad_expect_show", param)
                // With no ad, a failure is reported against every ad of the placement.
                if (null == foundAd) {
                    dottingNoAd()
                }
            }
        }
        if (null == foundAd && null != showPlacements) {
            for (showPlacement in showPlacements!!) {
                val showAdTiming: ShowAdTiming? = map[showPlacement] as? ShowAdTiming
                if (showAdTiming != null) {
                }
            }
        }
        return foundAd
    }

    /**
     * Returns at once when statPlacement is not a key of the placement map.
     */
    fun dottingNoAd() {
        val adPlacements = AgiAdConfManager.adPlacements
        if (!adPlacements.containsKey(statPlacement)) {
            return
        }
        val adPlacementAttr: AdPlacementAttr? = adPlacements[statPlacement] as AdPlacementAttr?
        if (adPlacementAttr != null) {
            val ads: MutableList<AgiAdWrapper> = adPlacementAttr.ads
            if (null != ads) {
                // Each ad is relabeled with statPlacement first, so the failure is reported under
                // this screen's placement.
                for (adWrapper in ads) {
                    val baseAd: AgiBaseAd = adWrapper.ad
                    baseAd.placementName = statPlacement
                    baseAd.dottingShowFailAd(null, null)
                }
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        if (startWaitAdTimestamp > 0) {
            dottingNoAd()
            startWaitAdTimestamp = 0
        }
        // Detaches the shared listener from every ad of every configured placement. Because the
        // listener is an inner instance, ads kept by the config manager would otherwise keep this
        // helper and its destroyed activity reachable.
        val map = AgiAdConfManager.timingMap
        if (null != showPlacements) {
            for (showPlacement in showPlacements!!) {
                val showAdTiming: ShowAdTiming? = map[showPlacement] as? ShowAdTiming
                if (showAdTiming != null) {
                    val adPlacementAttr: AdPlacementAttr? = AgiAdConfManager.adPlacements[showAdTiming.placement] as AdPlacementAttr?
                    if (adPlacementAttr != null) {
                        for (adWrapper in adPlacementAttr.ads) {
                            adWrapper.ad.adListenerImpl = null
                        }
                    }
                }
            }
        }
        // Unregisters so the lifecycle no longer holds this helper.
        activity.lifecycle.removeObserver(this)
    }

    inner class AdListener {
        fun onLoaded() {}
    }

    /**
     * showPlacements stays null unless setAgiShowPlacements gets at least one key, and checkAd
     * then returns null.
     */
    class AdShowBuilder(activity: FragmentActivity) {
        val activity: FragmentActivity
        var showPlacements: ArrayList<String>? = null
        var vpnCountry: String? = null
        var isSubscribed: Boolean = false

        init {
            this.activity = activity
        }

        fun setAgiShowPlacements(vararg showAdPlacements: String) {
            if (showAdPlacements.size > 0) {
                showPlacements = ArrayList()
                Collections.addAll(showPlacements, *showAdPlacements)
            }
        }
    }

    /**
     * Runs after the property initializers, so insideAdListenerImpl already exists. Registering
     * here makes onDestroy run when the activity is destroyed.
     */
    init {
        activity = builder.activity
        showPlacements = builder.showPlacements
        vpnCountry = builder.vpnCountry
        isSubscribed = builder.isSubscribed
        activity.lifecycle.addObserver(this)
    }
}
