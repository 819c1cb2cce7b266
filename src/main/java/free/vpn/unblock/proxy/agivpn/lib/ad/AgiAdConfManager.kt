/*
 * Initializes the Yandex, BIGO, Unity and Google mobile ad SDKs once per process and turns two
 * remote JSON configs into shared ad state in the companion maps. refreshPlacementAttrs first
 * reads the ad-id config. It creates or reuses one ad object per id in existAdMap and records each
 * ad name's id in nameToIdMap. It then binds each placement location to its resolved ads and
 * priorities in adPlacements, and last builds show and load timings into timingMap. Load and show
 * timings look up adPlacements, so the locations section is parsed before the timing section. The
 * nested ActivityCallbacks, registered by init, counts started activities and finishes ad screens
 * opened while the app is in the background or ads are disallowed.
 */
package free.vpn.unblock.proxy.agivpn.lib.ad

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import com.google.android.gms.ads.AdActivity
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.UnityAds
import com.yandex.mobile.ads.common.MobileAds
import free.vpn.unblock.proxy.agivpn.R
import free.vpn.unblock.proxy.agivpn.common.BaseApp
import free.vpn.unblock.proxy.agivpn.common.config.FirebaseRemoteConfigManager
import free.vpn.unblock.proxy.agivpn.common.util.AGILog
import free.vpn.unblock.proxy.agivpn.common.util.MMKVUtils
import free.vpn.unblock.proxy.agivpn.lib.ad.appopen.AgiAppOpenAdmob
import free.vpn.unblock.proxy.agivpn.lib.ad.appopen.AgiAppOpenYandex
import free.vpn.unblock.proxy.agivpn.lib.ad.banner.AgiBannerAdmob
import free.vpn.unblock.proxy.agivpn.lib.ad.base.AdPlacementAttr
import free.vpn.unblock.proxy.agivpn.lib.ad.base.AgiBaseAd
import free.vpn.unblock.proxy.agivpn.lib.ad.config.AgiAdWrapper
import free.vpn.unblock.proxy.agivpn.lib.ad.config.LoadAdTiming
import free.vpn.unblock.proxy.agivpn.lib.ad.config.PlacementAdMode
import free.vpn.unblock.proxy.agivpn.lib.ad.config.ShowAdTiming
import free.vpn.unblock.proxy.agivpn.lib.ad.interstitial.AgiInterstitialAdMob
import free.vpn.unblock.proxy.agivpn.lib.ad.interstitial.AgiInterstitialBigo
import free.vpn.unblock.proxy.agivpn.lib.ad.interstitial.AgiInterstitialUnity
import free.vpn.unblock.proxy.agivpn.lib.ad.interstitial.AgiInterstitialYandex
import java.util.LinkedList
import sg.bigo.ads.BigoAdSdk
import sg.bigo.ads.api.AdConfig

/**
 * 广告配置管理器：初始化广告 SDK，创建广告对象，关联广告展位与广告
 */
class AgiAdConfManager {
    /**
     * Filled by refreshPlacementAttrs from the id config and read in the same call to resolve ad
     * names in placement "ads" arrays; it is cleared only when a "config" object is present, so a
     * missing config keeps the previous mapping.
     */
    private val nameToIdMap = HashMap<String, String>()// 广告代号-广告id

    /**
     * Built in the constructor and registered on the Application by init, so each manager has
     * exactly one callback set.
     */
    val actCallbacks: ActivityCallbacks

    /**
     * When specialHandle is true, only activities seen by onActivityCreated after registration are
     * counted by onActivityStarted and onActivityStopped; activities created earlier are ignored.
     * When false, every activity is counted.
     */
    class ActivityCallbacks(private val specialHandle: Boolean) : Application.ActivityLifecycleCallbacks {
        /**
         * Hash codes of activities created since registration; it is filled and trimmed only when
         * specialHandle is true.
         */
        private val activityHashCodeList: ArrayList<Int> = ArrayList()

        /**
         * Count of tracked activities between onStart and onStop; zero means no tracked activity
         * is visible, which the code treats as the app being in the background.
         */
        var numStarted: Int = 0
        /**
         * Set from outside this class; while true, any AdActivity is finished as soon as it is
         * created.
         */
        var disallowAd: Boolean = false
        /**
         * Started activities in the order they started, without duplicates; cleared every time the
         * started count drops to zero.
         */
        val activities = LinkedList<Activity>()

        /**
         * Volatile so a value set on another thread is seen here; when true, all listed activities
         * are finished the next time the started count reaches zero, then the flag resets.
         */
        @Volatile
        var pendingFinishActivities: Boolean = false

        /**
         * Linear scan of the created list; two different activities with equal hash codes would
         * both match.
         */
        private fun containHashCode(hashCode: Int): Boolean {
            for (int in activityHashCodeList) {
                if (hashCode == int) {
                    return true
                }
            }
            return false
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            // Recorded before any start, because with specialHandle onActivityStarted ignores
            // activities missing from this list.
            if (specialHandle) {
                activityHashCodeList.add(activity.hashCode())
            }
            // 应用不在前台或禁止广告时，关闭 AdActivity
            if ((numStarted == 0 || disallowAd) && activity is AdActivity) {
                val properties = HashMap<String, String>()
                // When ads are disallowed and the app is also in the background, the disallowed
                // reason wins.
                if (disallowAd) {
                    properties["reason"] = "illegal_inapp"
                } else {
                    properties["reason"] = "illegal_outapp"
                }
                activity.finish()
            }
        }

        override fun onActivityStarted(activity: Activity) {
            if (specialHandle) {
                // Uses the same check as onActivityStopped, so increments and decrements are
                // paired and the count can return to zero.
                if (!containHashCode(activity.hashCode())) return
            }
            numStarted++
            activities.let {
                // The contains check keeps one entry per activity when an activity is started
                // again before the count reaches zero.
                if (!it.contains(activity)) {
                    it.addLast(activity)
                }
            }
        }

        override fun onActivityResumed(activity: Activity) {}

        override fun onActivityPaused(activity: Activity) {}

        override fun onActivityStopped(activity: Activity) {
            if (specialHandle) {
                if (!containHashCode(activity.hashCode())) return
            }
            // Mirrors the increment in onActivityStarted; both skip the same untracked activities.
            numStarted--
            if (numStarted == 0) {
                if (pendingFinishActivities) {
                    activities.let {
                        // Walks from the most recently started activity back to the oldest,
                        // finishing each one not already finishing.
                        var i = it.size - 1
                        while (i >= 0) {
                            val act = it[i--]
                            if (!act.isFinishing) {
                                act.finish()
                            }
                        }
                    }
                    // Reset so a requested forced finish happens once, on the first time the count
                    // reaches zero after the request.
                    pendingFinishActivities = false
                }
                // 清除列表，并不是已经被 finish 了，而是强制 finish 那些需要切换状态的 Activity
                activities.clear()
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityDestroyed(activity: Activity) {
            if (specialHandle) {
                // Removes only the first matching hash code; the loop breaks right after removeAt,
                // so the shifted indexes are never read.
                val hashCode = activity.hashCode()
                activityHashCodeList.let {
                    for (i in 0 until it.size) {
                        val int = it[i]
                        if (hashCode == int) {
                            it.removeAt(i)
                            break
                        }
                    }
                }
            }
            // Drops the destroyed activity so the list does not keep it or try to finish it later.
            activities.remove(activity)
        }
    }

    constructor(firstLaunchTime: Long) {
        // A stored first-launch time of zero means init has not saved one yet, which happens only
        // on the first run; that turns on hash-code tracking in ActivityCallbacks.
        val specialHandle = firstLaunchTime == 0L
        val app = BaseApp.instance

        // Yandex
        MobileAds.initialize(app.applicationContext) { }

        // BIGO
        BigoAdSdk.initialize(app.applicationContext, AdConfig.Builder().setAppId("10001491").setDebug(false).build()) { }

        // 调用 Unity Ads 方法
        UnityAds.initialize(app.applicationContext, "5415731", false, object : IUnityAdsInitializationListener {
            override fun onInitializationComplete() {
            }

            override fun onInitializationFailed(error: UnityAds.UnityAdsInitializationError?, message: String?) {
            }

        })
        // The Google Mobile Ads call is wrapped so an exception there does not stop construction
        // and actCallbacks is still created.
        try {
            com.google.android.gms.ads.MobileAds.initialize(app.applicationContext) { }
        } catch (e: Exception) {
        }
        // Assigned after all SDK initialize calls have returned.
        actCallbacks = ActivityCallbacks(specialHandle)
    }

    /**
     * 关联展位-广告
     */
    fun refreshPlacementAttrs(context: Context) {
        // Read from the same MMKV key that init writes; init stores the current time there on the
        // first run, before any refresh can use the manager.
        val firstClientTime = MMKVUtils.MMKVHolder.mmkv.decodeLong("first_launch_time")
        // 广告ID配置
        val idConfigFile = if (AGILog.sLogLevel <= Log.DEBUG) "debug_agi_ad_id_config.json" else "agi_ad_id_config.json"
        var adObjectsJson = FirebaseRemoteConfigManager.getOnlineJson(idConfigFile)
        // 刷新对象

        // 从对象的map中取出adId对象
        val exists = existAdMap
        // 更新上次的map为广告id的映射关系
        val newNameToIdMap = nameToIdMap

        // When the id config is null, existing ad objects and the name map stay as they were, and
        // placements below are still parsed against them.
        if (adObjectsJson != null) {
            AGILog.d(TAG, "refreshAdObjects json =$adObjectsJson")

            adObjectsJson.let {
                val newClientDay = it.optInt("new_client_day", 0)
                // Example: new_client_day 3 and a first launch 2 days ago gives 2×86400000 <
                // 3×86400000, so the user counts as new; with new_client_day 0 the right side is 0
                // and no past launch time qualifies.
                val dayMillis = 24 * 60 * 60 * 1000L
                // if newClientDay == 0, then none new client. 没有新用户字段
                val isNewClient = ((System.currentTimeMillis() - firstClientTime) < dayMillis * newClientDay)
                it.optJSONObject("config")?.let { config ->
                    val idSets = config.keys()
                    // nameToIdMap is the same map, so clearing it in place makes names absent from
                    // the new config stop resolving.
                    newNameToIdMap.clear()
                    // 广告id配置
                    while (idSets.hasNext()) {
                        val adName = idSets.next()
                        config.optJSONObject(adName)?.let { configObj ->
                            // origin
                            var originId = if (isNewClient) configObj.optString(CONFIG_KEY_AD_FRESH_ID) else null
                            // New clients try fresh_id first and fall back to id when it is empty;
                            // other clients always use id.
                            if (TextUtils.isEmpty(originId)) {
                                originId = configObj.optString(CONFIG_KEY_AD_ID)
                            }
                            val type = configObj.optString("type")
                            // An entry without an id or a type gets originId null and so is left
                            // out of the name map.
                            if (TextUtils.isEmpty(originId) || TextUtils.isEmpty(type)) {
                                originId = null
                            } else {
                                // Ad objects are keyed by id, so names sharing an id share one
                                // object, and an id cached by an earlier refresh is reused without
                                // rechecking its type.
                                var agiAdObj = exists[originId]
                                if (agiAdObj == null) { // never create
                                    // An unrecognized type creates no object; the name is still
                                    // mapped, but placements later skip it because existAdMap has
                                    // no entry for the id.
                                    when (type) {
                                        "admob_appOpen" -> {
                                            agiAdObj = AgiAppOpenAdmob(context, originId!!)
                                        }
                                        "yandex_appOpen" -> {
                                            agiAdObj = AgiAppOpenYandex(context, originId!!)
                                        }
                                        "admob_interstitial" -> {
                                            agiAdObj = AgiInterstitialAdMob(context, originId!!)
                                        }
                                        "bigo_interstitial" -> {
                                            agiAdObj = AgiInterstitialBigo(context, originId!!)
                                        }
                                        "unity_interstitial" -> {
                                            agiAdObj = AgiInterstitialUnity(context, originId!!)
                                        }
                                        "yandex_interstitial" -> {
                                            agiAdObj = AgiInterstitialYandex(context, originId!!)
                                        }
                                        "admob_banner" -> {
                                            // banner
                                            val adView = AdView(context)
                                            // Every banner created here gets the same view id.
                                            adView.id = R.id.admobBannerRootView
                                            val displayMetrics = context.resources?.displayMetrics
                                            // widthPadding 单位是 DP 像素
                                            val paddingWidth = configObj.optInt("width_padding", 0)
                                            val widthPerParent = configObj.optString("custom_width_per_parent")
                                            val heightPerWidth = configObj.optString("custom_height_per_width")
                                            // Base width in dp is screen pixels divided by
                                            // density, minus width_padding. Example: 1080 px at
                                            // density 2.75 is 392 dp, minus padding 16 gives 376.
                                            var customWidth = ((displayMetrics!!.widthPixels / displayMetrics.density).toInt()) - paddingWidth
                                            if (widthPerParent.isNotEmpty()) {
                                                // custom_width_per_parent is an "a:b" ratio that
                                                // scales the width by a/b. Example: "9:10" turns 376
                                                // into 338. A value that does not parse as a number
                                                // leaves the width unchanged through the catch.
                                                val splits = widthPerParent.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()  // 碰到空字符串会移除
                                                if (splits.size == 2) {
                                                    try {
                                                        customWidth = (customWidth * (widthPerParent.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0].toDouble() / widthPerParent.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1].toDouble())).toInt()
                                                    } catch (e: Exception) {
                                                        e.printStackTrace()
                                                    }
                                                }
                                            }
                                            // Height stays 0 unless custom_height_per_width
                                            // parses. Example: "1:6" on width 338 gives 56 dp.
                                            var customHeight = 0
                                            if (heightPerWidth.isNotEmpty()) {
                                                val splits = heightPerWidth.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                                if (splits.size == 2) {
                                                    try {
                                                        customHeight = (customWidth * heightPerWidth.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0].toDouble() / heightPerWidth.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1].toDouble()).toInt()
                                                    } catch (e: Exception) {
                                                        e.printStackTrace()
                                                    }
                                                }
                                            }
                                            // With no valid height ratio, an anchored adaptive
                                            // banner for the computed width is used; otherwise a
                                            // fixed AdSize of that width and height.
                                            val adSize = if (customHeight == 0) AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, customWidth) else AdSize(customWidth, customHeight)
                                            adView.adSize = adSize
                                            agiAdObj = AgiBannerAdmob(context, adView, originId!!)
                                            // custom ad start load time
                                            configObj.optLong("delay_load_millis", -1L)
                                            configObj.optLong("delay_show_millis", -1L)
                                            configObj.optInt("enable_after_show_times", 0)
                                        }
                                        else -> {
                                        }
                                    }
                                    // Only created objects are cached, so an unknown type leaves
                                    // existAdMap unchanged.
                                    if (agiAdObj != null) {
                                        exists[originId!!] = agiAdObj
                                    }
                                }
                                // These fields are set again on every refresh, for new and reused
                                // objects alike, so a config change updates existing ads; when
                                // several names share one id, the last name processed is kept.
                                agiAdObj?.let { obj ->
                                    obj.retryTimes = configObj.optInt("error_reload", 0)
                                    configObj.optBoolean("auto_reload", false)
                                    obj.expiredMins = configObj.optInt("expiry", -1)
                                    obj.desc = configObj.optString("desc")
                                    obj.name = adName
                                    obj.loadTimeout = configObj.optInt("load_timeout", 0)
                                }
                            }
                            if (!TextUtils.isEmpty(originId)) {
                                // Only names whose entries have a non-empty id and type are
                                // mapped.
                                newNameToIdMap[adName] = originId!!
                            }
                        }
                    }
                }
            }
        }
        // 广告位配置的获取
        val adConfigFile = if (AGILog.sLogLevel <= Log.DEBUG) "debug_agi_ad_config.json" else "agi_ad_config.json"
        // Read even when the id config was missing; if it is null, the refresh ends and
        // adPlacements and timingMap keep their previous contents.
        val adConfig = FirebaseRemoteConfigManager.getOnlineJson(adConfigFile)
        if (adConfig == null) {
            return
        }
        AGILog.d(TAG, "refreshPlacementAttrs adConfig =$adConfig")

        val locationsJson = adConfig.optJSONObject("locations")// 解析 locations 部分
        val timing = adConfig.optJSONObject("timing")// 解析 timing 部分
        // Both sections must be present; otherwise nothing in adPlacements or timingMap is
        // touched.
        if (locationsJson == null || timing == null) {
            return
        }

        locationsJson.keys().let {
            // 解析map结构的广告配置策略: locations
            val curPlacementMap = adPlacements
            // 广告位配置
            while (it.hasNext()) {
                // Locations are written into the shared adPlacements one by one; entries are
                // overwritten but never removed, so a location dropped from the config keeps its
                // old attributes.
                val locationName = it.next()
                val locationObj = locationsJson.optJSONObject(locationName) ?: continue

                val placementAttr = AdPlacementAttr()
                placementAttr.placementName = locationName
                placementAttr.enableAfterShowTimes = locationObj.optInt("enable_after_show_times", 0)
                val adWrappers = mutableListOf<AgiAdWrapper>()
                locationObj.optJSONArray("ads")?.let { adsJsonArr ->
                    // [['ad1', 2], ['ad3', 3]] 广告代号-优先级
                    val adsJsonArrLen = adsJsonArr.length()
                    for (i in 0 until adsJsonArrLen) {
                        // Each entry is [name, priority]; entries that are not arrays are skipped.
                        // Example: ["ad1", 2] resolves ad1 through the name map to its id and
                        // wraps the cached object with priority 2; a missing priority becomes 0.
                        val twoIntArr = adsJsonArr.optJSONArray(i) ?: continue
                        var priority = 0
                        if (twoIntArr.length() > 1) {
                            priority = twoIntArr.optInt(1, 0)
                        }
                        var adId = if (twoIntArr.length() > 0) {
                            val adName = twoIntArr.optString(0)
                            if (TextUtils.isEmpty(adName)) {
                                null
                            } else {
                                newNameToIdMap[adName]
                            }
                        } else null
                        if (TextUtils.isEmpty(adId)) {// invalid data
                            continue
                        }
                        // An id with no cached object, as with an unknown type, is skipped.
                        val agiAdObj = exists[adId] ?: continue
                        adWrappers.add(AgiAdWrapper(agiAdObj, priority))
                    }
                }
                // A location with no resolvable ads is not stored, and any earlier entry under
                // that name stays.
                if (adWrappers.isNotEmpty()) {
                    placementAttr.ads = adWrappers
                    curPlacementMap[locationName] = placementAttr
                }
            }
        }

        // 时间配置
        timing.keys().let {
            while (it.hasNext()) {
                // show, load
                val timingType = it.next()
                // Only the "show" and "load" keys are acted on; any other timing type is read but
                // ignored.
                val timingTypeJson = timing.optJSONObject(timingType) ?: continue
                // 每种类型的 timing 可能有多个,通过 timingName 在 show 的时候找到对应配置
                timingTypeJson.keys().forEach { timingName ->
                    val timingObj = timingTypeJson.optJSONObject(timingName) ?: return@forEach
                    // A show timing is kept only when its location is already a key of
                    // adPlacements; otherwise nothing is stored and any earlier entry under that
                    // timing name stays.
                    if (SHOW == timingType) {
                        val location = timingObj.optString("location")
                        var adTiming: ShowAdTiming? = null
                        if (!TextUtils.isEmpty(location) && adPlacements.containsKey(location)) { // adPlacements 需要先于这里进行初始化
                            adTiming = ShowAdTiming()
                            adTiming.placement = location
                            timingObj.optInt("delay_show", 0)
                            timingObj.optInt("show_timeout", 0)
                            // show 时单独使用
                            adTiming.timingName = timingName
                        }
                        adTiming?.let {
                            timingMap[timingName] = it
                        }
                    } else if (LOAD == timingType) {
                        AGILog.e("AdConfigManager", "createLoadAdTiming json =$timingObj")
                        val adTiming = LoadAdTiming()
                        adTiming.timingName = timingName
                        // serial_timeout defaults to 15 and serial_continue_pull to true when
                        // absent.
                        adTiming.serialTimeoutSec = timingObj.optInt("serial_timeout", 15)
                        adTiming.serialContinuePull = timingObj.optBoolean("serial_continue_pull", true)
                        val placementAdModeList = mutableListOf<PlacementAdMode>()
                        timingObj.optJSONObject("locations")?.let { locationsJson ->
                            locationsJson.keys().let { keys ->
                                while (keys.hasNext()) {
                                    val locName = keys.next()
                                    val filledArr = locationsJson.optJSONArray(locName)
                                    val placementAttr = adPlacements[locName]
                                    if (filledArr == null || placementAttr == null || placementAttr.ads.isNullOrEmpty()) continue/* 说明有关联的数据错误 */
                                    val placementAdMode = PlacementAdMode()
                                    placementAdMode.placement = locName

                                    // 广告加载顺序
                                    val placementAdIdList = arrayListOf<List<String>>()

                                    val wrappers = placementAttr.ads
                                    if (filledArr.length() == 0) {  // 数组内是按优先级排序的二级数组
                                        // fallback. filled with all ads of the placement, in the ads config order.
                                        placementAdIdList.add(ArrayList<String>(wrappers.size).apply {
                                            wrappers.forEach {
                                                add(it.ad.adId)
                                            }
                                        })
                                    } else {
                                        // Each inner array becomes one group of ad ids, taken from
                                        // 1-based positions in the placement's ads. Example: ads
                                        // [A, B, C] and filled [[2,1],[3]] give groups [B, A] and
                                        // [C]; positions such as 0 or 4 are skipped, and a group
                                        // left empty is dropped.
                                        for (i in 0 until filledArr.length()) {
                                            val twoLevelFilledArr = filledArr.optJSONArray(i) ?: continue
                                            val adIdArr = ArrayList<String>()
                                            for (j in 0 until twoLevelFilledArr.length()) {
                                                val targetOriginIdPos = twoLevelFilledArr.optInt(j, -1) - 1  // config order start from 1.
                                                if (targetOriginIdPos < 0 || targetOriginIdPos >= wrappers.size) {
                                                    continue
                                                }
                                                adIdArr.add(wrappers[targetOriginIdPos].ad.adId)
                                            }
                                            if (adIdArr.isNotEmpty()) {
                                                placementAdIdList.add(adIdArr)
                                            }
                                        }
                                    }
                                    if (placementAdIdList.isNotEmpty()) {
                                        placementAdMode.placementAdIdList = placementAdIdList
                                    }
                                    // The mode is added even when no group was built, leaving its
                                    // placementAdIdList at its default.
                                    placementAdModeList.add(placementAdMode)
                                }
                            }
                        }
                        if (placementAdModeList.isNotEmpty()) {
                            // Copied into a new ArrayList; with no usable locations, the timing
                            // keeps its default list.
                            adTiming.placementAdModeList = ArrayList(placementAdModeList)
                        }
                        // A load timing is stored for every load entry, replacing any earlier
                        // timing with the same name.
                        timingMap[timingName] = adTiming
                    }
                }
            }
        }
    }

    companion object{
        const val TAG = "Ad-ConfigManager"
        const val SHOW = "show"
        const val LOAD = "load"
        const val CONFIG_KEY_AD_ID = "id"  // 渠道广告 id
        const val CONFIG_KEY_AD_FRESH_ID = "fresh_id"  // 新用户渠道广告 id

        /**
         * Volatile, together with the double-checked lock in init, so only one manager is built
         * per process.
         */
        @Volatile private var instance: AgiAdConfManager? = null
        /**
         * Calls init first, so the first caller creates the manager before it is returned.
         */
        fun getInstance(context: Context): AgiAdConfManager? {
            init(context)
            return instance
        }
        fun init(ctx: Context) {
            if (instance == null) {
                synchronized(AgiAdConfManager::class.java) {
                    if (instance == null) {
                        // The application context is cast to Application so the lifecycle
                        // callbacks can be registered on it.
                        val context = ctx.applicationContext
                        val firstLaunchTime = MMKVUtils.MMKVHolder.mmkv.decodeLong("first_launch_time")
                        instance = AgiAdConfManager(firstLaunchTime)
                        (context as Application).registerActivityLifecycleCallbacks(instance?.actCallbacks)
                        // The first launch time is saved only after construction, so the
                        // constructor sees zero on the first run and turns on special handling;
                        // later runs pass the stored time.
                        if (firstLaunchTime == 0L) {
                            MMKVUtils.putLong(System.currentTimeMillis(), "first_launch_time")
                        }
                    }
                }
            }
        }

        // 广告配置时间表, timingName-timing
        val timingMap = HashMap<String, Any>()
        // 广告展位配置, placementName-AdPlacementAttr
        val adPlacements = HashMap<String, AdPlacementAttr>()
        // 存活的所有广告 adId-AgiBaseAd
        val existAdMap = HashMap<String, AgiBaseAd>()
    }
}
