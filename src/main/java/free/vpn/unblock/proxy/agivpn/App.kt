/*
 * Sets up the process at startup: storage, per-process WebView data, ad config, Firebase, a
 * background executor and analytics properties. It then seeds the server list from stored or
 * remote config before starting a network fetch. A started-activity counter detects when the last
 * visible activity stops and requests a background ad. TimerTaskReceiver requests an ad when the
 * timer broadcast arrives. Both ad paths overwrite the shared AgiUtils.sCountryCode before
 * building their request.
 */
package free.vpn.unblock.proxy.agivpn

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import android.webkit.WebView

import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.tencent.mmkv.MMKV

import free.vpn.unblock.proxy.agivpn.billing.BillingManager
import free.vpn.unblock.proxy.agivpn.common.BaseApp
import free.vpn.unblock.proxy.agivpn.common.config.FirebaseRemoteConfigManager
import free.vpn.unblock.proxy.agivpn.common.executor.NetworkExecutor
import free.vpn.unblock.proxy.agivpn.common.util.AGILog
import free.vpn.unblock.proxy.agivpn.common.util.DeviceUtil
import free.vpn.unblock.proxy.agivpn.common.util.MMKVUtils
import free.vpn.unblock.proxy.agivpn.entity.ServerInfo
import free.vpn.unblock.proxy.agivpn.entity.User
import free.vpn.unblock.proxy.agivpn.enums.FetchServerListSource
import free.vpn.unblock.proxy.agivpn.lib.ad.AgiAdConfManager
import free.vpn.unblock.proxy.agivpn.lib.ad.AgiAdLoaderHelper
import free.vpn.unblock.proxy.agivpn.lib.ad.util.AgiUtils
import free.vpn.unblock.proxy.agivpn.libagivpn.StatUtils
import free.vpn.unblock.proxy.agivpn.libagivpn.VpnHelper
import free.vpn.unblock.proxy.agivpn.libagivpn.model.ServerItemGroup
import free.vpn.unblock.proxy.agivpn.link.VpnLinkManager
import free.vpn.unblock.proxy.agivpn.serverlist.LoadDataHelper
import free.vpn.unblock.proxy.agivpn.utils.AppMMKV
import free.vpn.unblock.proxy.agivpn.utils.DialogHelper
import free.vpn.unblock.proxy.agivpn.utils.DottingUtil
import free.vpn.unblock.proxy.agivpn.utils.EncryptionUtils

import java.util.Locale

import org.json.JSONObject

class App : BaseApp() {

    /**
     * Counts activities between onStart and onStop. Android starts the next activity before
     * stopping the previous one, so the count reaches 0 only when the app leaves the foreground.
     * For example, A started (1), B started (2), A stopped (1), B stopped (0) triggers the
     * go_backend ad.
     */
    @JvmField
    var numStarted = 0

    @JvmField
    var isLibraryLoaded = true

    override fun onCreate() {
        super.onCreate()
        instance = this
        AGILog.sLogLevel = Log.ASSERT
        // MMKV loads its native library through this callback via LibraryLoader, and this has to
        // happen before the MMKV reads further down.
        MMKV.initialize(this) { path: String? ->
            LibraryLoader.getInstance().loadLibrary(path)
        }
        // From API 28 a WebView data directory can't be shared by several processes. Every process
        // whose name differs from the package name gets its own suffix, and this must run before
        // that process creates a WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val processName = getProcessName()
            if (packageName != processName) { // API at least 28
                WebView.setDataDirectorySuffix(processName)
            }
        }
        // 广告数据配置
        AgiAdConfManager.init(this)
        FirebaseApp.initializeApp(this)
        val remoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        // The fetch completes asynchronously and nothing waits for it, so the agi_basic_config
        // read below may not reflect this fetch.
        remoteConfig.fetchAndActivate()
            .addOnCompleteListener { }
        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, bundle: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {
                numStarted++
            }

            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {
                numStarted--
                if (numStarted == 0) {
                    val builder = AgiAdLoaderHelper.AdRequestBuilder(activity)
                    val tm = instance.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                    val networkCountryIso = tm.networkCountryIso
                    // A two-letter code is upper-cased, so "us" becomes "US". A null or
                    // other-length value, such as an empty one, becomes "??".
                    AgiUtils.sCountryCode =
                        if (networkCountryIso != null && networkCountryIso.length == 2) networkCountryIso
                            .uppercase(Locale.US) else "??"
                    builder.vpnCountry = AgiUtils.sCountryCode
                    builder.loadPlacement = "go_backend"
                    builder.isSubscribed = BillingManager.instance.isSubscribed
                    AgiAdLoaderHelper(builder).load()
                }
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        // Double-checked locking: the outer check skips the lock once the instance exists, and the
        // inner check stops two racing threads from each creating an executor.
        if (NetworkExecutor.sInstance == null) {
            synchronized(NetworkExecutor::class.java) {
                if (NetworkExecutor.sInstance == null) {
                    NetworkExecutor.sInstance = NetworkExecutor()
                }
            }
        }
        val networkExecutor = NetworkExecutor.sInstance!!
        try {
            networkExecutor.executorService.submit(Runnable { DialogHelper.initInBackground() })
        } catch (e: Throwable) {
            // Submission failures are ignored
        }
        // 上报必要信息用户属性
        val firebaseAnalytics = DottingUtil.firebaseAnalytics
        firebaseAnalytics.setUserProperty("device_uuid", DeviceUtil.getMid(BaseApp.instance))
        // Uses the device locale, not the network, so this can differ from sCountryCode and is
        // empty when the locale has no country.
        firebaseAnalytics.setUserProperty("device_cc", Locale.getDefault().country.uppercase(Locale.getDefault()))
        firebaseAnalytics.setUserProperty(
            "ver_id",
            DeviceUtil.getAppVersionName(BaseApp.instance)
        )
        firebaseAnalytics.setUserProperty(
            "network",
            StatUtils.getConnectedNetworkName(BaseApp.instance)
        )
        // 处理基本配置
        val vpnLinkManager = VpnLinkManager.getInstance()
        // Set before any server data is loaded below, so a connect attempt in that window sees
        // state 1.
        vpnLinkManager.mServerState = 1
        val loadDataHelper: LoadDataHelper = vpnLinkManager.loadDataHelper
        val onlineJson: JSONObject? = FirebaseRemoteConfigManager.getOnlineJson("agi_basic_config")
        if (onlineJson != null) {
            // optLong yields 0 when the key is absent or not numeric, so only a positive value is
            // stored.
            val upgradeRequiredVersion = onlineJson.optLong("upgrade_required_version")
            if (upgradeRequiredVersion > 0L) {
                MMKVUtils.putLong(upgradeRequiredVersion, "key_upgrade_required_version")
            }
            val user: User? = AppMMKV.getUser()
            // Remote user data is applied only when no user is stored or the stored one is a test
            // user, so a stored real user is kept.
            if (user == null || user.isTest()) {
                val ac = onlineJson.optString("ac")
                if (!TextUtils.isEmpty(ac)) {
                    val userJson = EncryptionUtils.decrypt(ac)
                    AGILog.d("yhd", "initBasicConfig ac")
                    val remoteUser = User.jsonToUser(userJson)
                    // Analytics properties are skipped while connected, but the decrypted user
                    // JSON is stored either way.
                    if (!VpnLinkManager.getInstance().isConnected) {
                        DottingUtil.initRemoteUserProperty(remoteUser)
                    }
                    MMKVUtils.MMKVHolder.mmkv.encode("key_user", userJson)
                }
            }
            // Stored server info takes precedence, and the remote ll value is used only when
            // nothing is stored.
            var serverInfoText = MMKVUtils.MMKVHolder.mmkv.decodeString("key_server_info", null)
            if (TextUtils.isEmpty(serverInfoText)) {
                serverInfoText = onlineJson.optString("ll")
            }
            if (!TextUtils.isEmpty(serverInfoText)) {
                try {
                    val serverInfoJson = EncryptionUtils.decrypt(serverInfoText)
                    val info = ServerInfo.jsonToServerInfo(serverInfoJson)
                    val list: List<ServerItemGroup> = ServerInfo.transferToServerItemGroup(info)
                    val priorities: List<Int> = ServerInfo.getPriorities(info)
                    // onCreate runs on the main thread, so this posted call runs only after
                    // onCreate returns, that is, after getDataFromNet below has been called.
                    Handler(Looper.getMainLooper())
                        .post { loadDataHelper.onServerListLoaded(list, true, priorities) }
                } catch (e: Exception) {
                    // Malformed server info is ignored
                }
            }
        }
        // Fetch the server list now; until it is pinged, a connect waits for it (state 1).
        loadDataHelper.getDataFromNet(FetchServerListSource.APP_START)
        // 初始化Billing
        BillingManager.instance.init()
        // 定时广告
        val intentFilter = IntentFilter()
        intentFilter.addAction(VpnHelper.getAction(this, "agi_timer_task"))
        // The action comes from the same VpnHelper.getAction call that onReceive checks against.
        // Nothing here unregisters the receiver, so it stays registered for the life of the
        // process.
        registerReceiver(TimerTaskReceiver(), intentFilter)
    }

    /**
     * Repeats the country lookup and requests a timing_task ad without setting isSubscribed. On
     * OutOfMemoryError it releases the ad loader's cache instead of letting the error escape.
     */
    class TimerTaskReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (TextUtils.equals(intent.action, VpnHelper.getAction(context, "agi_timer_task"))) {
                try {
                    val builder = AgiAdLoaderHelper.AdRequestBuilder(context)
                    val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                    val networkCountryIso = tm.networkCountryIso
                    AgiUtils.sCountryCode =
                        if (networkCountryIso != null && networkCountryIso.length == 2) networkCountryIso
                            .uppercase(Locale.US) else "??"
                    builder.vpnCountry = AgiUtils.sCountryCode
                    builder.loadPlacement = "timing_task"
                    AgiAdLoaderHelper(builder).load()
                } catch (e: OutOfMemoryError) {
                    AgiAdLoaderHelper.releaseCache()
                }
            }
        }
    }

    /**
     * instance is lateinit and assigned at the start of onCreate, so reading it before then
     * throws.
     */
    companion object {
        /**
         * 获取App实例，该方法调用要足够小心
         * @return App实例
         */
        lateinit var instance: App
    }
}
