/*
 * Base for each ad wrapper. It holds placement, timing and retry state plus abstract platform
 * hooks, and turns load, success, failure, show, click and expiry moments into StatUtil events.
 * dottingLoadAd opens a load cycle by stamping loadTimestamp, drawing a fresh transactionId and
 * snapshotting the placement names. dottingLoadedAd and dottingFailedAd compute cost_time against
 * that stamp, while dottingShowSuccessAd measures cache age from loadedTimestamp and then zeroes
 * it. Every event builds its parameters through getCommonParamMap, and the main-looper handler and
 * show counter live in the companion, shared by all instances.
 */
package free.vpn.unblock.proxy.agivpn.lib.ad.base

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import android.text.TextUtils

import androidx.fragment.app.FragmentActivity

import free.vpn.unblock.proxy.agivpn.common.util.AGILog
import free.vpn.unblock.proxy.agivpn.common.util.MMKVUtils
import free.vpn.unblock.proxy.agivpn.lib.ad.AgiAdConfManager
import free.vpn.unblock.proxy.agivpn.lib.ad.AgiAdShowHelper
import free.vpn.unblock.proxy.agivpn.lib.ad.listener.OnShowAdCompleteListener
import free.vpn.unblock.proxy.agivpn.lib.ad.util.AgiUtils
import free.vpn.unblock.proxy.agivpn.libagivpn.NetworkAgent

import java.util.Random

abstract class AgiBaseAd :Application.ActivityLifecycleCallbacks {
    /**
     * -1 turns expiry off in isAdExpired.
     */
    var expiredMins = -1
    /**
     * 0 means no loaded ad is held; it is set on load success and cleared on load start, show
     * success and destroy.
     */
    var loadedTimestamp = 0L
    var name: String? = null
    var placementName: String? = null
    var loadPlacement: String? = null
    var desc: String? = null
    /**
     * This snapshot is taken in dottingLoadAd, so later events keep the load's placement even if
     * loadPlacement changes.
     */
    var dottingLoadPlacement: String? = null
    var dottingPlacementName: String? = null
    /**
     * A fresh token for each load; if generation throws it stays null and is left out of the event
     * params.
     */
    var transactionId: String? = null

    var context: Context? = null
    var retryCount = 0
    /**
     * The default of 0 means subclasses that honour it never retry unless a caller sets it.
     */
    var retryTimes = 0

    abstract val platform: String
    abstract val isLoading: Boolean
    abstract val adId: String
    abstract val isLoaded : Boolean

    /**
     * The shared handler is created on first use; overrides call super to keep this.
     */
    open fun load() {
        handler ?: Handler(Looper.getMainLooper()).apply {
            handler = this
        }
    }

    open fun reload() {
        handler ?: Handler(Looper.getMainLooper()).apply {
            handler = this
        }
    }

    abstract fun show(activity: FragmentActivity, listener: OnShowAdCompleteListener?): Boolean

    /** Releases what the ad holds for a show once it is dropped from the cache. */
    open fun destroy() {
        adListenerImpl = null
        loadedTimestamp = 0L
    }

    /**
     * Needs showStatPlacementName set non-null by an earlier dottingShowSuccessAd on this ad, or
     * the !! throws.
     */
    fun dottingClickAd() {
        System.currentTimeMillis()
        val params = getCommonParamMap(showStatPlacementName!!)
        params["show_ad_count"] = showTimes.toString()
        StatUtil.logEvent("ad_clicked", params)
    }

    fun dottingExpiredAd() {
        val params = getCommonParamMap(dottingPlacementName ?: "")
        // For example, an ad loaded 72 minutes ago falls in "70-75m".
        val minutes = (System.currentTimeMillis() - loadedTimestamp) / 1000 / 60
        params["expire_time"] = when {
            minutes < 60L -> "<60m"
            minutes < 65L -> "60-65m"
            minutes < 70L -> "65-70m"
            minutes < 75L -> "70-75m"
            minutes < 80L -> "75-80m"
            minutes < 90L -> "80-90m"
            minutes < 100L -> "90-100m"
            minutes < 110L -> "100-110m"
            minutes < 120L -> "110-120m"
            else -> ">120m"
        }
        StatUtil.logEvent("ad_cache_expired", params)
    }

    fun dottingFailedAd(errorCode: String?, errorReason: String?) {
        val params = getCommonParamMap(dottingPlacementName ?: "")
        // For example, a failure 3.4 s after the load started gives "3-4s".
        params["cost_time"] = calCostTime(System.currentTimeMillis(), loadTimestamp)
        params["error_code"] = errorCode ?: ""
        params["error_reason"] = errorReason ?: ""
        StatUtil.logEvent("ad_load_fail", params)
    }

    fun dottingLoadAd() {
        // Zeroing loadedTimestamp here means an ad being reloaded is not seen as loaded or expired
        // until success.
        loadTimestamp = System.currentTimeMillis()
        loadedTimestamp = 0L
        var token: String? = null
        try {
            // A fresh random number gives each load its own token
            val random = Random()
            // The token is derived from adId, a "0" and a random number below 100000000.
            token = AgiUtils.getHexToken(adId + "0" + random.nextInt(100000000))
        } catch (e: Exception) {
        }
        transactionId = token
        dottingLoadPlacement = loadPlacement
        val placementName = this.placementName
        dottingPlacementName = placementName
        // This event uses the live placementName, which at this moment equals the
        // dottingPlacementName snapshot that later load events use.
        StatUtil.logEvent("ad_load", getCommonParamMap(placementName ?: ""))
    }

    fun dottingLoadedAd() {
        loadedTimestamp = System.currentTimeMillis()
        val params = getCommonParamMap(dottingPlacementName ?: "")
        params["cost_time"] = calCostTime(loadedTimestamp, loadTimestamp)
        StatUtil.logEvent("ad_load_succ", params)
    }

    fun dottingShowFailAd(errorCode: String?, reason: String?) {
        // Nothing is reported unless a load has started at least once.
        if (loadTimestamp > 0L) {
            val params = getCommonParamMap(placementName ?: "")
            if (errorCode != null) {
                params["error_code"] = errorCode
            }
            // An explicit reason wins; otherwise it falls back to loading, then expired, then
            // others.
            if (reason != null) {
                params["show_fail_reason"] = reason
            } else if (isLoading) {
                params["show_fail_reason"] = "loading"
            } else if (isAdExpired()) {
                params["show_fail_reason"] = "expired"
            } else {
                params["show_fail_reason"] = "others"
            }
            StatUtil.logEvent("ad_show_fail", params)
        }
    }

    fun dottingShowSuccessAd() {
        // The stored count is read only while the in-memory counter is 0. For example, a stored 5
        // becomes 6 and is written back.
        if (showTimes == 0) {
            showTimes = MMKVUtils.MMKVHolder.mmkv.decodeInt("show_times")
        }
        showTimes++
        MMKVUtils.MMKVHolder.mmkv.encode("show_times", showTimes)
        val placementName = this.placementName
        showStatPlacementName = placementName
        val params = getCommonParamMap(placementName ?: "")
        // If loadedTimestamp is 0, minutes is very large and the bucket is ">120m".
        val minutes = (System.currentTimeMillis() - loadedTimestamp) / 1000 / 60
        params["cache_time"] = when {
            minutes < 1L -> "<1m"
            minutes < 2L -> "1-2m"
            minutes < 3L -> "2-3m"
            minutes < 4L -> "3-4m"
            minutes < 5L -> "4-5m"
            minutes < 15L -> "5-15m"
            minutes < 30L -> "15-30m"
            minutes < 60L -> "30-60m"
            minutes < 120L -> "60-120m"
            else -> ">120m"
        }
        StatUtil.logEvent("ad_show_succ", params)
        // Zeroing means isAdExpired returns false for an ad that has already been shown.
        loadedTimestamp = 0L
    }

    fun getCommonParamMap(placement: String): HashMap<String, String> {
        val map = HashMap<String, String>()
        map["ad_id"] = adId
        // Empty or null-derived placements are left out of the map.
        if (!TextUtils.isEmpty(placement)) {
            map["ad_place"] = placement
        }
        dottingLoadPlacement?.let { map["load_time"] = it }
        desc?.let { map["ad_id_desc"] = it }
        transactionId?.let { map["transaction_id"] = it }
        // Platform names look like "<plat>_<format>"
        val parts = platform.split("_").toTypedArray()
        map["ad_plat"] = parts[0]
        map["ad_format"] = parts[1]
        mediationAdapterClassName?.let { map["mediation_adapter_classname"] = it }
        map["retry_count"] = retryCount.toString()
        val context = this.context
        val instance = NetworkAgent.getInstance(context)
        val netType: String
        // The network type is resolved once per NetworkAgent instance and then reused, even if the
        // connection changes later.
        if (instance.netTypeInitialized) {
            netType = instance.netType
        } else {
            instance.netTypeInitialized = true
            if (!instance.isNetworkConnected(context)) {
                instance.netType = "others"
            } else if (instance.isWifiConnected(context)) {
                instance.netType = "WiFi"
            } else {
                // Mobile networks are not told apart; they all report as "others"
                try {
                    val telephonyManager = context?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
                } catch (e: Throwable) {
                }
                instance.netType = "others"
            }
            netType = instance.netType
        }
        map["network_status"] = netType
        vpnCountry?.let { map["country"] = it }
        return map
    }

    /**
     * With expiredMins = 60, an ad loaded 61 minutes ago is expired, but one loaded exactly 60
     * minutes ago is not, since the check is strictly greater.
     */
    fun isAdExpired(): Boolean {
        var expired = false
        if (expiredMins != -1 && loadedTimestamp != 0L) {
            if (System.currentTimeMillis() - loadedTimestamp > expiredMins * 60 * 1000L) {
                AGILog.w("ad_admob", "isAdExpired %s, adType %s , id %s, placement %s", "true", platform,
                    adId, placementName)
                expired = true
            } else {
                AGILog.w("ad_admob", "isAdExpired %s, adType %s , id %s, placement %s", "false", platform,
                    adId, placementName)
            }
        }
        return expired
    }

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {
        context?.let { context ->
            AgiAdConfManager.getInstance(context)?.let { it.actCallbacks.numStarted > 0 } == true
        }
    }

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    /**
     * This removes itself from lifecycle callbacks when any activity is destroyed.
     */
    override fun onActivityDestroyed(activity: Activity) {
        (context?.applicationContext as Application).unregisterActivityLifecycleCallbacks(this)
    }

    /**
     * Stamped when a load starts; 0 means no load has begun, which gates dottingShowFailAd.
     */
    var loadTimestamp = 0L
    var vpnCountry: String? = null

    override fun toString(): String {
        return "${name} / ${placementName} / ${platform} / id=${adId}"
    }

    var showStatPlacementName:String? = null
    var mediationAdapterClassName:String? = null

    /**
     * Cleared by destroy().
     */
    var adListenerImpl:AgiAdShowHelper.AdListener? = null
    var loadTimeout = 0

    companion object {
        /**
         * Shared by every ad and created lazily on the main looper by load() or reload().
         */
        @Volatile
        var handler: Handler? = null
        /**
         * A process-wide show count mirrored to the MMKV key "show_times".
         */
        var showTimes = 0

        @JvmStatic
        fun calCostTime(end: Long, start: Long): String {
            val seconds = (end - start) / 1000
            return when {
                seconds < 1L -> "<1s"
                seconds < 2L -> "1-2s"
                seconds < 3L -> "2-3s"
                seconds < 4L -> "3-4s"
                seconds < 5L -> "4-5s"
                seconds < 6L -> "5-6s"
                seconds < 7L -> "6-7s"
                seconds < 8L -> "7-8s"
                seconds < 9L -> "8-9s"
                seconds < 10L -> "9-10s"
                seconds < 11L -> "10-11s"
                seconds < 12L -> "11-12s"
                seconds < 13L -> "12-13s"
                seconds < 14L -> "13-14s"
                seconds < 15L -> "14-15s"
                else -> ">15s"
            }
        }
    }
}
