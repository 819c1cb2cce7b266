/*
 * Starts loading ads for one load placement according to the timing config held by
 * AgiAdConfManager. A caller fills AdRequestBuilder, builds the helper and calls load; subscribed
 * users get nothing. If no placements are known and the context is an Activity, the config is
 * refreshed first. sIterating is set during the refresh so releaseCache leaves the shared maps
 * alone, and load runs again on the UI thread if that refresh filled the ad map. Ad id groups are
 * staggered: group i waits i times serialTimeoutSec seconds. In serial mode a waiting ad is
 * skipped once an earlier ad of its placement has loaded.
 */
package free.vpn.unblock.proxy.agivpn.lib.ad

import android.app.Activity
import android.content.Context
import android.os.Looper
import free.vpn.unblock.proxy.agivpn.lib.ad.base.AdPlacementAttr
import free.vpn.unblock.proxy.agivpn.lib.ad.base.AgiBaseAd
import free.vpn.unblock.proxy.agivpn.lib.ad.config.AgiAdWrapper
import free.vpn.unblock.proxy.agivpn.lib.ad.config.LoadAdTiming
import free.vpn.unblock.proxy.agivpn.lib.ad.config.PlacementAdMode

/**
 * Copies the builder's values once in init; later changes to the builder do not reach this helper.
 */
class AgiAdLoaderHelper(builder: AdRequestBuilder) {
    val context: Context
    val loadPlacement: String?
    val vpnCountry: String?
    val isSubscribed: Boolean

    init {
        this.context = builder.context
        this.loadPlacement = builder.loadPlacement
        this.vpnCountry = builder.vpnCountry
        this.isSubscribed = builder.isSubscribed
    }

    fun load() {
        if (this.isSubscribed) {
            return
        }
        // Refresh happens only while no placement config is loaded; without an Activity context
        // load returns here and loads nothing.
        if (AgiAdConfManager.adPlacements.isEmpty()) {
            if (this.context !is Activity) {
                return
            }
            // sIterating stays true for the whole refresh, which makes releaseCache return without
            // destroying or clearing anything.
            synchronized(Companion) {
                sIterating = true
                val appContext: Context = context.getApplicationContext()
                val existAdMap = AgiAdConfManager.existAdMap
                val isExistAdMapEmpty = existAdMap.isEmpty()
                val agiAdConfManager = AgiAdConfManager.getInstance(appContext)
                agiAdConfManager?.refreshPlacementAttrs(appContext)
                sIterating = false
                // The ad map was filled by this refresh
                val isLoadAd: Boolean = isExistAdMapEmpty && !existAdMap.isEmpty()
                // The retry is posted rather than called, so it runs later on the main thread, and
                // only when the map went from empty to filled, which stops repeated retries when
                // the refresh adds nothing.
                context.runOnUiThread(Runnable {
                    if (isLoadAd) {
                        load()
                    }
                })
            }
        }
        // No timing entry for this placement means there is nothing to load.
        val loadAdTiming = AgiAdConfManager.timingMap[loadPlacement]
        if (loadAdTiming !is LoadAdTiming) {
            return
        }
        val placementAdModeList: List<PlacementAdMode?>? = loadAdTiming.placementAdModeList
        if (placementAdModeList == null) {
            return
        }
        for (mode: PlacementAdMode? in placementAdModeList) {
            val prepareTo: MutableList<List<String?>?>? = mode!!.placementAdIdList ?: continue

            val placementAdAttr = AgiAdConfManager.adPlacements[mode.placement] as AdPlacementAttr?
            if (placementAdAttr == null || AgiBaseAd.showTimes < placementAdAttr.enableAfterShowTimes) {
                continue
            }
            for (i in 0..<prepareTo!!.size) {
                val curAdIdList = prepareTo[i]
                // Group index times serialTimeoutSec gives the delay: with serialTimeoutSec 5,
                // group 0 loads now, group 1 after 5 s, group 2 after 10 s; with 0 every group
                // loads at once.
                val countdownTime = i * loadAdTiming.serialTimeoutSec.toLong()
                for (adId: String? in curAdIdList!!) {
                    // Ids with no ad object in existAdMap are ignored.
                    val ad = AgiAdConfManager.existAdMap[adId]
                    if (ad == null) {
                        continue
                    }
                    ad.placementName = mode.placement
                    ad.vpnCountry = this.vpnCountry
                    // A positive delay means a later group, so the ad is scheduled instead of
                    // loaded now.
                    if (countdownTime * 1000 > 0) {
                        ad.loadPlacement = loadPlacement
                        /*
                        如果是串行，且当前广告已加载，则，后面的广告就不再处理。
                         */
                        val isSerial = !loadAdTiming.serialContinuePull
                        if (isSerial) {
                            var breakOut = false
                            // Walks the placement's ads in config order up to this ad; if any
                            // earlier one is loaded, this ad is skipped.
                            for (x: AgiBaseAd? in getPlacementAdList(mode.placement)) {
                                if (x === ad) {
                                    break
                                }

                                if (x!!.isLoaded) {
                                    breakOut = true
                                    break
                                }
                            }
                            if (breakOut)
                                continue
                        }
                        if (!ad.isLoaded && !ad.isLoading && AgiBaseAd.handler != null) {
                            AgiBaseAd.handler
                                ?.postDelayed({
                                    // State is checked again when the task runs, since the ad may
                                    // have started or finished loading during the delay.
                                    if (!ad.isLoaded && !ad.isLoading) {
                                        ad.load()
                                    }
                                }, countdownTime * 1000)
                        }
                    } else if (ad.isLoading && ad.loadTimeout > 0 && System.currentTimeMillis() - ad.loadTimestamp >= ad.loadTimeout * 1000) {
                        // Reached for a first-group ad still loading longer than loadTimeout
                        // seconds, e.g. timeout 30 with 31,000 ms since loadTimestamp; a timeout
                        // of 0 never triggers this.
                        ad.loadPlacement = loadPlacement
                        //加载超时, 则重新加载.
                        ad.reload()
                    } else if (!ad.isLoaded && !ad.isLoading) {
                        // An idle first-group ad loads immediately; an ad that is loaded, or still
                        // loading within its timeout, is left as it is.
                        ad.loadPlacement = loadPlacement
                        ad.load()
                    }
                }
            }
        }
    }

    /**
     * Mutable inputs for the helper; defaults are no country, no placement and not subscribed.
     */
    class AdRequestBuilder(val context: Context) {
        var vpnCountry: String? = null
        var loadPlacement: String? = null
        var isSubscribed: Boolean = false
    }

    companion object {
        @Volatile
        @JvmField
        var sIterating = false

        /**
         * 释放缓存
         */
        fun releaseCache() {
            // Returns while load is refreshing config or when called off the main thread, so
            // clearing happens only on the main thread.
            if (sIterating || Looper.myLooper() != Looper.getMainLooper()) {
                return
            }
            val existAdMap = AgiAdConfManager.existAdMap
            if (existAdMap.isNotEmpty()) {
                // Every cached ad is destroyed before both maps are cleared, so a later load with
                // an Activity context refreshes the config again.
                for (ad: AgiBaseAd? in existAdMap.values) {
                    ad?.destroy()
                }
                AgiAdConfManager.existAdMap.clear()
                AgiAdConfManager.adPlacements.clear()
            }
        }

        /**
         * Collects ads of the given placements in config order, tagging each with its placement
         * name; unknown placements and those below enableAfterShowTimes add nothing, so the list
         * may be empty.
         */
        fun getPlacementAdList(vararg placements: String?): ArrayList<AgiBaseAd?> {
            val list = ArrayList<AgiBaseAd?>()
            for (placementName in placements) {
                if (AgiAdConfManager.adPlacements
                        .containsKey(placementName) == false
                ) {
                    continue
                }

                val placementAdMaxTimeAttr =
                    AgiAdConfManager.adPlacements[placementName] as AdPlacementAttr?
                val enableAfterShowTimesNotReached = placementAdMaxTimeAttr != null && (AgiBaseAd.showTimes < placementAdMaxTimeAttr.enableAfterShowTimes)

                val adList: MutableList<AgiAdWrapper?>? =
                    if (enableAfterShowTimesNotReached) null else placementAdMaxTimeAttr?.ads
                if (adList == null) {
                    continue
                }
                for (adWrapper: AgiAdWrapper? in adList) {
                    val curAgiAd = adWrapper!!.ad
                    curAgiAd.placementName = placementName
                    list.add(curAgiAd)
                }
            }
            return list
        }
    }
}
