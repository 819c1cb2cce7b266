/*
 * Runs the home screen of a VPN client. Taps on the connect button, and results from the location
 * picker and the VPN permission prompt, become connect or disconnect requests on the shared
 * VpnLinkManager singleton. The screen redraws when that manager calls back through the
 * ILinkStateNotify methods. The integer mUiState records which of three screen states is drawn,
 * and updateUI skips a request for the state already shown. Connect progress is an ObjectAnimator
 * on the progress bar whose listener is this fragment, and a main-thread Handler refreshes the
 * connected duration once a second while the fragment is resumed. The manager listener, the
 * network receiver and the view binding are set up in onViewCreated and released in onDestroyView.
 */
package free.vpn.unblock.proxy.agivpn.ui.home

import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.telephony.TelephonyManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.google.firebase.analytics.ktx.logEvent

import free.vpn.unblock.proxy.agivpn.ChangeLocationActivity
import free.vpn.unblock.proxy.agivpn.MainActivity
import free.vpn.unblock.proxy.agivpn.R
import free.vpn.unblock.proxy.agivpn.billing.BillingManager
import free.vpn.unblock.proxy.agivpn.comment.AppCommentManager
import free.vpn.unblock.proxy.agivpn.common.BaseApp
import free.vpn.unblock.proxy.agivpn.common.executor.NetworkExecutor
import free.vpn.unblock.proxy.agivpn.common.util.AGILog
import free.vpn.unblock.proxy.agivpn.common.util.MMKVUtils
import free.vpn.unblock.proxy.agivpn.databinding.FragmentHomeBinding
import free.vpn.unblock.proxy.agivpn.enums.ConnSource
import free.vpn.unblock.proxy.agivpn.enums.DisconnectScenes
import free.vpn.unblock.proxy.agivpn.enums.FetchServerListSource
import free.vpn.unblock.proxy.agivpn.enums.PremiumSource
import free.vpn.unblock.proxy.agivpn.lib.ad.AgiAdLoaderHelper
import free.vpn.unblock.proxy.agivpn.lib.ad.AgiAdShowHelper
import free.vpn.unblock.proxy.agivpn.lib.ad.interstitial.AgiInterstitialAdMob
import free.vpn.unblock.proxy.agivpn.lib.ad.interstitial.AgiInterstitialBigo
import free.vpn.unblock.proxy.agivpn.lib.ad.interstitial.AgiInterstitialUnity
import free.vpn.unblock.proxy.agivpn.lib.ad.interstitial.AgiInterstitialYandex
import free.vpn.unblock.proxy.agivpn.lib.ad.util.AgiUtils
import free.vpn.unblock.proxy.agivpn.libagivpn.VpnAgent
import free.vpn.unblock.proxy.agivpn.libagivpn.VpnNotificationHelper
import free.vpn.unblock.proxy.agivpn.libagivpn.model.ServerItem
import free.vpn.unblock.proxy.agivpn.libagivpn.network.NetworkManager
import free.vpn.unblock.proxy.agivpn.link.ILinkStateNotify
import free.vpn.unblock.proxy.agivpn.link.VpnLinkManager
import free.vpn.unblock.proxy.agivpn.ui.ProgressAnimatorHelper
import free.vpn.unblock.proxy.agivpn.utils.AppMMKV
import free.vpn.unblock.proxy.agivpn.utils.DialogHelper
import free.vpn.unblock.proxy.agivpn.utils.DottingUtil

import java.util.Locale
import java.util.UUID

/**
 * Implements Animator.AnimatorListener so that onAnimationEnd can switch the screen to the
 * connected state when a progress animation finishes; the other three listener methods do nothing.
 */
class HomeFragment : Fragment(), ILinkStateNotify, Animator.AnimatorListener {
    /**
     * Null before onCreateView and after onDestroyView, so callbacks that arrive without a view
     * read it through safe calls or check it first.
     */
    private var _binding: FragmentHomeBinding? = null
    private var progressAnimator: ObjectAnimator? = null
    /**
     * Set only by the connect button's disconnect branch, then read and cleared in onDisconnected
     * to decide whether to show the "disconnected" interstitial.
     */
    private var userDisconnect = false
    /**
     * True while a disconnect was started only to reconnect to a newly picked location;
     * onDisconnected then reconnects instead of drawing the disconnected state.
     */
    private var pendingChangeServer = false
    /**
     * Server named in the location text and passed to connectVPN; filled from VpnAgent, the
     * manager's curServerItem, the location picker result or onConnected.
     */
    private var currentServer: ServerItem? = null
    /**
     * Stays -1 until updateUI first runs with one of the STATE_ constants and a live binding.
     */
    private var mUiState = -1
    /**
     * Only messages with what 1000 do any work; returning true marks every message as handled.
     */
    private val uiHandler: Handler = Handler(Looper.getMainLooper()) { msg ->
        // Refresh the connected duration text off the main thread
        if (msg.what == 1000) {
            // Creates the NetworkExecutor singleton on first use, with a second null check inside
            // the lock so two threads cannot both create it.
            if (NetworkExecutor.sInstance == null) {
                synchronized(NetworkExecutor::class.java) {
                    if (NetworkExecutor.sInstance == null) {
                        NetworkExecutor.sInstance = NetworkExecutor()
                    }
                }
            }
            val executor = NetworkExecutor.sInstance
            try {
                executor.executorService.submit(Runnable {
                    // 已连接xx:xx:xx
                    val time: String
                    val vpnLinkManager = VpnLinkManager.getInstance()
                    // -1 means the manager has no start time in memory, so the persisted one is
                    // loaded; that value can also be -1, which leaves the text empty.
                    if (vpnLinkManager.lastConnectedTimestamp == -1L) {
                        vpnLinkManager.lastConnectedTimestamp =
                            MMKVUtils.getLong("key_last_connected_timestamp", -1L)
                    }
                    if (vpnLinkManager.lastConnectedTimestamp != -1L && vpnLinkManager.isConnected) {
                        // Whole seconds since the connection started; for example 3725 gives hours
                        // 1, minutes 2, seconds 5 and the text "01:02:05", while 125 gives hours 0
                        // and "02:05".
                        val timer = (System.currentTimeMillis() - vpnLinkManager.lastConnectedTimestamp) / 1000
                        val hours = timer / 3600
                        val minutes = timer % 3600 / 60
                        val seconds = timer % 60
                        time = if (hours > 0) {
                            String.format("%02d:%02d:%02d", hours, minutes, seconds)
                        }else{
                            String.format("%02d:%02d", minutes, seconds)
                        }
                    }else{
                        time = ""
                    }
                    // The text is set back on the main thread through the root view, and the
                    // binding is read again inside because the view may be gone by then.
                    _binding?.root?.post {
                        _binding?.tvCountDown?.text = time
                    }
                })
            } catch (e: Throwable) {
            }
            // Ticks every second until onPause or onDestroyView; one chain at a time.
            uiHandler.removeMessages(1000)
            uiHandler.sendEmptyMessageDelayed(1000, 1000)
        }
        true
    }
    private var showPremium = false
    /**
     * Cleared in onConnecting and set after the "connect_succ" ad load in onPreConnected, so that
     * load runs at most once per connect attempt.
     */
    var invokePreConnectedLoadScene = false

    companion object {
        /**
         * Request code for the system VPN consent intent started in onAuth.
         */
        private const val VPN_AUTH_REQUEST_CODE = 2
        /**
         * Request code for ChangeLocationActivity; onActivityResult reads the chosen server from
         * its result.
         */
        const val REQUEST_CODE_CHANGE_LOCATION = 3
        /**
         * Values stored in mUiState; updateUI treats -1, which is none of these, as "no new
         * state".
         */
        private const val STATE_DIS_CONNECTED = 1
        private const val STATE_CONNECTING = 2
        private const val STATE_CONNECTED = 3
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        ViewModelProvider(this).get(HomeViewModel::class.java)
        _binding = FragmentHomeBinding.inflate(inflater, container, false)
        val root: View = _binding!!.root
        _binding!!.btnChangeLocation.setOnClickListener {
            // Logs the connection flag as 1 or 0 together with the current connect UUID.
            DottingUtil.firebaseAnalytics.logEvent("user_change_loc", Bundle().apply {
                this.putLong("vpn_status", if (VpnLinkManager.getInstance().isConnected) 1L else 0L)
                this.putString("uuid", VpnLinkManager.getInstance().connectUUID)
            })
            activity?.let {
                startActivityForResult(Intent(it, ChangeLocationActivity::class.java), REQUEST_CODE_CHANGE_LOCATION)
            }
        }
        _binding!!.cvConnect.setOnClickListener {
            // Falls back to the manager's current server when the screen has none yet.
            if (currentServer == null) {
                currentServer = VpnLinkManager.getInstance().curServerItem
            }
            if (!VpnLinkManager.getInstance().isConnected) {
                connectVPN(currentServer, ConnSource.HOME)
            } else {
                // Set before disConnect so that onDisconnected knows the user asked for it and
                // shows the interstitial.
                userDisconnect = true
                // The same duration string is sent to analytics and to disConnect.
                val time = VpnLinkManager.getInstance().formattedConnectedDurationSeconds
                DottingUtil.onEventUserDisconnect(time)
                VpnLinkManager.getInstance().disConnect(time, DisconnectScenes.USER_HOME)
            }
        }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        currentServer = VpnAgent.getInstance(activity).mSelectedServer
        // Draws the first state from the live connection and stores it in mUiState, which
        // showPreparedServer checks next.
        updateUI(if (VpnLinkManager.getInstance().isConnected) STATE_CONNECTED else STATE_DIS_CONNECTED, false)
        // Removed again in onDestroyView while holding the manager's mListeners lock.
        VpnLinkManager.getInstance().addVpnListener(this)
        // Acts only when no server is known yet and the screen is disconnected.
        showPreparedServer()

        if (NetworkManager.sInstance == null) {
            synchronized(NetworkManager::class.java) {
                if (NetworkManager.sInstance == null) {
                    NetworkManager.sInstance = NetworkManager()
                }
            }
        }
        val networkManager = NetworkManager.sInstance
        // The receiver is registered on the application context, and onDestroyView unregisters it
        // through the same mContext.
        networkManager.mContext = BaseApp.instance.applicationContext
        val filter = IntentFilter()
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
        networkManager.isFirstRegister = true
        networkManager.mContext.registerReceiver(networkManager.mNetworkStateReceiver, filter)
        // Sets MainActivity as the activity class for VpnNotificationHelper.
        VpnNotificationHelper.sNotificationActivityClass = MainActivity::class.java

        activity?.let {
            val builder = AgiAdLoaderHelper.AdRequestBuilder(it)
            // Refreshes AgiUtils.sCountryCode before the builder reads it; the "launch" placement
            // is requested with the country and subscription state.
            refreshCountryCode(BaseApp.instance)
            builder.vpnCountry = AgiUtils.sCountryCode
            builder.loadPlacement = "launch"
            builder.isSubscribed = BillingManager.instance.isSubscribed
            AgiAdLoaderHelper(builder).load()
        }
    }

    override fun onResume() {
        super.onResume()
        DottingUtil.firebaseAnalytics.logEvent("app_home_show", Bundle())
        // With a stored state this returns at once, because the state matches mUiState; only when
        // mUiState is still -1 does it run, and then it only recomputes the premium icon.
        updateUI(mUiState, true)
        // Starts the duration ticks; the handler message rearms itself each second.
        uiHandler.sendEmptyMessage(1000)
    }

    override fun onPause() {
        super.onPause()
        // Drops pending ticks; runnables posted on the root view are not on this handler and are
        // not removed.
        uiHandler.removeCallbacksAndMessages(null)
    }

    override fun onDestroyView() {
        uiHandler.removeCallbacksAndMessages(null)
        // The network receiver is registered again when the view is created again.
        NetworkManager.sInstance?.let { it.mContext.unregisterReceiver(it.mNetworkStateReceiver) }
        val vpnLinkManager = VpnLinkManager.getInstance()
        synchronized(vpnLinkManager.mListeners) {
            vpnLinkManager.mListeners.remove(this)
        }
        // Cleared after the listener is removed, so later manager callbacks do not reach this
        // fragment.
        _binding = null
        super.onDestroyView()
    }

    /**
     * Reads the network country ISO code into [AgiUtils.sCountryCode], "??" when unavailable.
     */
    private fun refreshCountryCode(context: Context) {
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val networkCountryIso = telephonyManager.networkCountryIso
        // For example "gb" becomes "GB"; null, an empty string or any length other than 2 becomes
        // "??".
        AgiUtils.sCountryCode = if (networkCountryIso != null && networkCountryIso.length == 2) {
            networkCountryIso.uppercase(Locale.US)
        } else {
            "??"
        }
    }

    /**
     * Starts one connect attempt. A banned user gets a dialog and no attempt. Otherwise it creates
     * a fresh UUID, restarts the timeout and tells every listener that a connect is under way. It
     * then connects at once to a valid selected server, or picks a server according to how old the
     * cached lists are. A null source, as used after the permission prompt, skips the start
     * counter and the vpn_connect event.
     */
    fun connectVPN(selectedServer: ServerItem?, source: ConnSource?) {
        val hostActivity = activity
        if (hostActivity != null) {
            val user = AppMMKV.getUser()
            val banned = if (user != null) {
                // Status -1 means banned and 1 means allowed; any other status, or no stored user,
                // falls back to DialogHelper's check.
                when (user.status) {
                    -1 -> true
                    1 -> false
                    else -> DialogHelper.isAppLogicUserBanned(hostActivity)
                }
            } else {
                DialogHelper.isAppLogicUserBanned(hostActivity)
            }
            if (banned) {
                // A running tunnel is closed first; the dialog can be closed only with its
                // positive button, and the method returns without connecting.
                val vpnAgent = VpnAgent.getInstance(hostActivity)
                if (VpnAgent.isConnected()) {
                    vpnAgent.disconnect(true)
                }
                val dialog = AlertDialog.Builder(hostActivity)
                    .setTitle(R.string.text_dlg_note)
                    .setMessage(R.string.text_dlg_avoid_msg)
                    .setPositiveButton(R.string.text_dlg_avoid_positive) { dialogInterface, _ ->
                        dialogInterface.dismiss()
                    }
                    .create()
                dialog.setCancelable(false)
                dialog.setCanceledOnTouchOutside(false)
                dialog.show()
                return
            }
        }
        val vpnLinkManager = VpnLinkManager.getInstance()
        AGILog.d("yhd_vpnLink", "startConnect")
        // Each attempt gets its own UUID; the keys "10" and "200" joined to it are marked false in
        // connectDownloadedSizeReportedMap.
        vpnLinkManager.connectUUID = UUID.randomUUID().toString()
        val reportedMap = vpnLinkManager.connectDownloadedSizeReportedMap
        reportedMap.put("10" + vpnLinkManager.connectUUID, false)
        reportedMap.put("200" + vpnLinkManager.connectUUID, false)
        if (source != null) {
            // Persisted start counter; on the very first attempt count is 1, so is_first is "1".
            val count = MMKVUtils.getLong("key_conn_server_start_times", 0L) + 1L
            MMKVUtils.putLong(count, "key_conn_server_start_times")
            val sourceName = source.name
            DottingUtil.firebaseAnalytics.logEvent("vpn_connect") {
                DottingUtil.setCommonEventParams(this)
                param("v_count", count)
                param("is_first", if (count == 1L) "1" else "0")
                param("source", sourceName)
            }
            // Only a connect from the location list resets the protocol priority index to 0.
            if (ConnSource.LIST == source) {
                vpnLinkManager.currentProtocolPriorityIndex = 0
            }
        }
        // Restart the connection timeout
        vpnLinkManager.mHandler.removeCallbacks(vpnLinkManager.timeoutRunnable)
        vpnLinkManager.mHandler.postDelayed(vpnLinkManager.timeoutRunnable, VpnLinkManager.TIME_OUT_MILLIS)
        VpnLinkManager.lastStartConnectTime = System.currentTimeMillis()
        // Every listener, this fragment included, receives onUIConnecting, so the connecting state
        // is drawn before any server work begins.
        val listeners = vpnLinkManager.collectVpnListeners()
        if (listeners != null) {
            for (listener in listeners) {
                (listener as ILinkStateNotify).onUIConnecting()
            }
        }
        if (selectedServer != null) {
            // A valid selected server is connected to directly in auto mode; an invalid one falls
            // through to the same path as a null server.
            if (vpnLinkManager.isValidServer(selectedServer)) {
                vpnLinkManager.selectedServer = selectedServer
                vpnLinkManager.mAutoMode = true
                AGILog.d("yhd_vpnLink", "startConnect")
                vpnLinkManager.connectImpl(false)
                return
            }
            AGILog.d("yhd_vpnLink", "isInValidServer")
        } else {
            AGILog.d("yhd_vpnLink", "mAutoMode == true")
            vpnLinkManager.mAutoMode = true
        }
        val serverState = vpnLinkManager.mServerState
        // A state of 1 or 2 only marks the connect as pending; the fetch branch below sets 1 when
        // it starts loading the list.
        if (serverState > 0 && serverState < 3) {
            vpnLinkManager.mPendingConnect = true
        } else {
            AGILog.d("yhd_vpnLink", "\u8fde\u63a5\u4e4b\u524d\u5224\u65ad\u7f13\u5b58\u662f\u5426\u8d85\u65f6")
            val serverListAge = System.currentTimeMillis() - VpnLinkManager.lastServerlistTime
            // Uses the cache only if the list is at most 60 s old, which excludes a negative age,
            // and the list is not empty. For example, a list 45 s old pinged 20 s ago with valid
            // servers connects now; if the ping was 40 s ago, the servers are pinged again with
            // the connect pending.
            if (serverListAge in 0L..60000L && vpnLinkManager.mAllServers.isNotEmpty()) {
                if (System.currentTimeMillis() - VpnLinkManager.lastPingTime <= 30000L
                    && vpnLinkManager.mValidServers.isNotEmpty()
                ) {
                    AGILog.d("yhd_vpnLink", "\u7f13\u5b58\u672a\u8d85\u65f6\uff0c\u76f4\u63a5\u8fde\u63a5")
                    vpnLinkManager.connectImpl(false)
                } else {
                    AGILog.d("yhd_vpnLink", "ping\u5217\u8868\u8d85\u65f6\uff0c\u91cd\u65b0\u83b7\u53d6")
                    vpnLinkManager.mPendingConnect = true
                    vpnLinkManager.pingServers(vpnLinkManager.mAllServers)
                }
            } else {
                AGILog.d("yhd_vpnLink", "\u670d\u52a1\u5668\u5217\u8868\u8d85\u65f6\uff0c\u91cd\u65b0\u83b7\u53d6")
                // Zeroing lastPingTime makes the 30 s ping check fail until a new ping result sets
                // it.
                VpnLinkManager.lastPingTime = 0L
                vpnLinkManager.mPendingConnect = true
                vpnLinkManager.mServerState = 1
                vpnLinkManager.loadDataHelper.getDataFromNet(FetchServerListSource.CACHE_TIMEOUT_1_MINUTES)
            }
        }
    }

    /**
     * Returns true only when checkAd yields one of the four interstitial types and show is called;
     * any other result, a null result or a missing activity returns false.
     */
    fun showInterstitialAd(placement: String): Boolean {
        activity?.let {
            val builder = AgiAdShowHelper.AdShowBuilder(it)
            refreshCountryCode(it)
            builder.vpnCountry = AgiUtils.sCountryCode
            builder.setAgiShowPlacements(placement)
            builder.isSubscribed = BillingManager.instance.isSubscribed
            val ad = AgiAdShowHelper(builder).checkAd()
            if (ad is AgiInterstitialAdMob || ad is AgiInterstitialBigo
                || ad is AgiInterstitialUnity || ad is AgiInterstitialYandex
            ) {
                ad!!.show(it, null)
                return true
            }
        }
        return false
    }

    override fun onConnected(currentServer: ServerItem?) {
        AGILog.d("yhd", "onConnected country = ${currentServer?.hostGroupTitle}, host = ${currentServer?.host}")
        // The ad is tried first, because a shown ad suppresses the rate dialog.
        val adShown = showInterstitialAd("connected")
        val mmkv = MMKVUtils.MMKVHolder.mmkv
        // Offer the rating only if the user has not rated, the dialog has been shown fewer than 10
        // times and no ad appeared.
        val isShowRateDialog = !mmkv.decodeBool(AppCommentManager.KEY_RATED) && mmkv.decodeInt(AppCommentManager.KEY_RATE_SHOW_TIMES) < 10 && !adShown
        uiHandler.sendEmptyMessageDelayed(1000, 1000)
        this.currentServer = currentServer
        // If the connect animation or the helper's timer is still going, the bar is finished by
        // animation instead of jumping straight to the connected state.
        if (progressAnimator?.let { it.isRunning || ProgressAnimatorHelper.mCountDownTimer != null } == true && _binding != null) {
            val progress = _binding!!.pbConnect.progress
            // Below 900 of 1000 the old animation is replaced by a 500 ms run from the current
            // value, for example 400 to 1000. At 900 or above nothing changes here, and the old
            // animator still ends in onAnimationEnd.
            if (progress < 900) {
                // Listeners are removed before cancel, because Animator.cancel also calls
                // onAnimationEnd, which would otherwise switch the state early.
                progressAnimator?.removeAllListeners()
                val oldAnimator = progressAnimator
                ProgressAnimatorHelper.mCountDownTimer?.let { timer ->
                    timer.cancel()
                    ProgressAnimatorHelper.mCountDownTimer = null
                }
                if (oldAnimator != null && oldAnimator.isRunning) {
                    oldAnimator.cancel()
                }
                ObjectAnimator.ofInt(_binding!!.pbConnect, "progress", progress, 1000).run {
                    progressAnimator = this
                    this.interpolator = AccelerateInterpolator()
                    this.duration = 500
                    this.addListener(this@HomeFragment)
                    ProgressAnimatorHelper.startProgressAnimator(activity, this)
                }
            }
        }else{
            // Without a running animation the connected state is drawn at once, with vibration.
            updateUI(STATE_CONNECTED, true)
        }
        if (isShowRateDialog) {
            // The rating dialog opens 1.5 s later and only if the fragment still has an activity.
            _binding?.root?.postDelayed({
                activity?.let { it1 ->
                    AppCommentManager.instance.showRateDialog("connected", it1)
                }
            }, 1500)
        }
    }

    override fun onConnecting(item: ServerItem?) {
        AGILog.d("yhd", "onConnecting")
        invokePreConnectedLoadScene = false
        updateUI(STATE_CONNECTING, true)
        if (_binding != null) {
            // Resets the bar and starts a 40 s overshoot animation to 1000, replacing any running
            // one.
            _binding!!.pbConnect.progress = 0
            progressAnimator?.run {
                if (this.isRunning) {
                    this.cancel()
                }
            }
            ObjectAnimator.ofInt(_binding!!.pbConnect, "progress", 1000).run {
                progressAnimator = this
                this.interpolator = OvershootInterpolator()
                this.duration = 40000
                this.addListener(this@HomeFragment)
                ProgressAnimatorHelper.startProgressAnimator(activity, this)
            }
        }
        _binding?.tvLocation?.text = item?.hostGroupTitle
        _binding?.tvLocation?.setTextColor(resources.getColor(R.color.color_yellow))
    }

    override fun onDisconnected() {
        AGILog.d("yhd", "onDisconnected")
        // The interstitial appears only for a disconnect the user tapped, not for one made to
        // change the server.
        if (!pendingChangeServer && userDisconnect) {
            userDisconnect = false
            showInterstitialAd("disconnected")
        }
        _binding?.root?.post {
            _binding?.tvCountDown?.text = ""
        }
        // mUiState is STATE_CONNECTING here only because onActivityResult set it when the server
        // changed; the reconnect runs 1.5 s later and the connecting UI stays.
        if (pendingChangeServer && mUiState == STATE_CONNECTING) {
            pendingChangeServer = false
            _binding?.root?.postDelayed({
                connectVPN(currentServer, ConnSource.LIST)
            }, 1500)
            return
        }
        pendingChangeServer = false
        updateUI(STATE_DIS_CONNECTED, true)
    }

    override fun onAuth(intent: Intent?) {
        AGILog.d("yhd", "onAuth")
        DottingUtil.firebaseAnalytics.logEvent("vpn_permission_get", Bundle())
        // The intent comes from the manager; the user's answer returns under
        // VPN_AUTH_REQUEST_CODE.
        startActivityForResult(intent, VPN_AUTH_REQUEST_CODE)
    }

    override fun onServerPrepared() {
        AGILog.d("yhd", "onServerPrepared")
        showPreparedServer()
    }

    /** Before any connect, the location shown is the server a connect would use. */
    private fun showPreparedServer() {
        if (currentServer == null && mUiState == STATE_DIS_CONNECTED) {
            currentServer = VpnLinkManager.getInstance().curServerItem
            _binding?.tvLocation?.text = currentServer?.hostGroupTitle ?: ""
        }
    }

    override fun onUIConnecting() {
        AGILog.d("yhd", "onUIConnecting")
        updateUI(STATE_CONNECTING, true)
    }

    override fun onPreConnected(item: ServerItem?): Long {
        AGILog.d("yhd", "onPreConnected")
        activity?.let {
            if (!invokePreConnectedLoadScene) {
                /**
                 * 加载广告
                 */
                val builder = AgiAdLoaderHelper.AdRequestBuilder(it)
                refreshCountryCode(BaseApp.instance)
                builder.vpnCountry = AgiUtils.sCountryCode
                builder.loadPlacement = "connect_succ"
                builder.isSubscribed = BillingManager.instance.isSubscribed
                AgiAdLoaderHelper(builder).load()
                invokePreConnectedLoadScene = true
            }
        }
        // Returns 0 when a server item is given and 1000 when it is null.
        return if (item != null) 0L else 1000L
    }

    override fun onError() {
        AGILog.d("yhd", "onError")
        updateUI(STATE_DIS_CONNECTED, true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == VPN_AUTH_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                DottingUtil.firebaseAnalytics.logEvent("vpn_permission_result", Bundle().apply {
                    this.putLong("result", 1)
                })
                // Permission granted: the same server is tried again with a null source, so the
                // start counter is not raised a second time.
                connectVPN(currentServer, null)
            } else {
                DottingUtil.firebaseAnalytics.logEvent("vpn_permission_result", Bundle().apply {
                    this.putLong("result", 0)
                })
                // Permission refused: the attempt is ended with "0" as its duration.
                VpnLinkManager.getInstance().disConnect("0", DisconnectScenes.NO_PERMISSION)
                Toast.makeText(activity, "Permission denied to create a VPN service", Toast.LENGTH_LONG).show()
            }
        } else if (requestCode == REQUEST_CODE_CHANGE_LOCATION) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // as? yields null when the extra is missing or is not a ServerItem, and then
                    // no reconnect follows.
                    currentServer = data.getSerializableExtra("vpn_server") as? ServerItem
                    data.getBooleanExtra("reset_auto_server", false)
                    showPremium = data.getBooleanExtra("show_premium", false)
                }
                // A premium request moves MainActivity's pager to item 1 and returns without
                // connecting.
                if (showPremium) {
                    (activity as? MainActivity)?.let { mainActivity ->
                        if (!mainActivity.isDestroyed) {
                            mainActivity.premiumSource = PremiumSource.LOCATION_LIST
                            mainActivity.viewPager.currentItem = 1
                        }
                    }
                    return
                }
                if (currentServer != null) {
                    // While connected, the current link is closed first and onDisconnected
                    // reconnects; otherwise the connect starts after 500 ms.
                    if (VpnLinkManager.getInstance().isConnected) {
                        pendingChangeServer = true
                        VpnLinkManager.getInstance().let { vpnLinkManager ->
                            val time = vpnLinkManager.formattedConnectedDurationSeconds
                            DottingUtil.onEventUserDisconnect(time)
                            vpnLinkManager.disConnect(time, DisconnectScenes.USER_CHANGE)
                        }
                        // Sets the connecting state that onDisconnected requires before it
                        // reconnects.
                        updateUI(STATE_CONNECTING, true)
                    }else{
                        _binding?.root?.postDelayed({
                            connectVPN(currentServer, ConnSource.LIST)
                        }, 500)
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    fun updateUI(uiState: Int, isVibrator: Boolean?) {
        _binding?.let {
            // -1 bypasses the duplicate check and leaves mUiState as it is; no branch below
            // matches it, so only the premium icon is updated.
            if (uiState != -1) { // 前后台切换更新UI逻辑
                if (this.mUiState == uiState) {
                    return
                }
                this.mUiState = uiState
            }
            if (uiState == STATE_DIS_CONNECTED) {
                it.ivConnect.setImageResource(R.drawable.bg_connect_internal_selector)
                it.btnChangeLocation.isSelected = false
                val color = resources.getColor(R.color.color_yellow)
                it.btnChangeLocation.setTextColor(color)
                it.pbConnect.setIndicatorColor(color)
                it.tvLocation.setTextColor(color)
                it.layoutConnect.isSelected = false
                // Stops both the progress animator and the helper's countdown timer, and clears
                // the timer field so onConnected no longer sees it.
                progressAnimator?.let { animator ->
                    animator.cancel()
                    animator.removeAllListeners()
                    ProgressAnimatorHelper.mCountDownTimer?.let { timer ->
                        timer.cancel()
                        ProgressAnimatorHelper.mCountDownTimer = null
                    }
                    if (animator.isRunning) {
                        animator.cancel()
                    }
                }
                it.pbConnect.clearAnimation()
                it.pbConnect.progress = 0
                it.cvConnect.isEnabled = true
                it.tvLocation.text = currentServer?.hostGroupTitle ?: ""
            } else if (uiState == STATE_CONNECTING) {
                it.pbConnect.progress = 0
                it.ivConnect.setImageResource(R.drawable.ic_connecting)
                it.btnChangeLocation.isSelected = false
                val color = resources.getColor(R.color.color_yellow)
                it.btnChangeLocation.setTextColor(color)
                it.pbConnect.setIndicatorColor(color)
                it.layoutConnect.isSelected = false
                it.cvConnect.isEnabled = false
                it.tvLocation.text = currentServer?.hostGroupTitle
                it.tvLocation.setTextColor(resources.getColor(R.color.color_yellow))
            } else if (uiState == STATE_CONNECTED) {
                if (isVibrator == true) {
                    val vibrator = (activity as? MainActivity)?.vibrator
                    // VibrationEffect needs API 26, so older devices do not vibrate.
                    if (vibrator != null && vibrator.hasVibrator() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE))
                    }
                }
                it.ivConnect.setImageResource(R.drawable.bg_connect_internal_selector)
                it.btnChangeLocation.isSelected = true
                it.layoutConnect.isSelected = true
                val color = resources.getColor(R.color.color_blue)
                it.btnChangeLocation.setTextColor(color)
                it.pbConnect.setIndicatorColor(color)
                it.tvLocation.setTextColor(color)
                it.tvLocation.text = currentServer?.hostGroupTitle
                it.cvConnect.isEnabled = true
            }
            // The premium icon shows only for subscribers, with location text present, on a server
            // whose hostLevel is 1.
            _binding?.ivLocationPremium?.isVisible = BillingManager.instance.isSubscribed && _binding!!.tvLocation.text.isNotEmpty() && currentServer?.hostLevel == 1
        }
    }

    override fun onAnimationStart(animation: Animator) {
    }

    override fun onAnimationEnd(animation: Animator) {
        // Removing the listeners makes this run once per animator; the connected state is drawn
        // 500 ms later and only if the link is still up.
        animation.removeAllListeners()
        if (VpnLinkManager.getInstance().isConnected) {
            _binding?.root?.postDelayed({
                updateUI(STATE_CONNECTED, true)
            }, 500)
        }
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationRepeat(animation: Animator) {
    }
}
