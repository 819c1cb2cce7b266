/*
 * Runs one process-wide VPN connection state machine. It picks a server and protocol, starts the
 * tunnel through VpnAgent, and turns VpnAgent's callbacks into link states (0, 2, 3, 4), analytics
 * events and calls on the registered ILinkStateNotify listeners. The server lists mAllServers,
 * mValidServers and sortedValidServers are read by bestServerItem, curServerItem and connectImpl.
 * If a link drops before it is up, onReconnect schedules connectImpl(true), which tries the next
 * protocol on the same host before it moves to the next host. The timeout and reconnect runnables
 * run on mHandler, which is bound to the main looper, and disConnect cancels both of them.
 */
package free.vpn.unblock.proxy.agivpn.link

import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.analytics.ktx.logEvent
import free.vpn.unblock.proxy.agivpn.App
import free.vpn.unblock.proxy.agivpn.billing.BillingManager
import free.vpn.unblock.proxy.agivpn.common.util.AGILog
import free.vpn.unblock.proxy.agivpn.common.util.MMKVUtils
import free.vpn.unblock.proxy.agivpn.enums.DisconnectScenes
import free.vpn.unblock.proxy.agivpn.enums.FetchServerListSource
import free.vpn.unblock.proxy.agivpn.http.BaseHttp
import free.vpn.unblock.proxy.agivpn.libagivpn.VpnAgent
import free.vpn.unblock.proxy.agivpn.libagivpn.VpnHelper
import free.vpn.unblock.proxy.agivpn.libagivpn.VpnListener
import free.vpn.unblock.proxy.agivpn.libagivpn.model.ServerItem
import free.vpn.unblock.proxy.agivpn.libagivpn.model.ServerItemGroup
import free.vpn.unblock.proxy.agivpn.serverlist.LoadDataHelper
import free.vpn.unblock.proxy.agivpn.serverlist.PingServerItemAsyncTask
import free.vpn.unblock.proxy.agivpn.utils.DottingUtil
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

class VpnLinkManager : IGetServerListRes, IPingServerListRes {
    private val mContext: App = App.instance
    val mHandler = Handler(Looper.getMainLooper())
    val mListeners: MutableList<ILinkStateNotify> = ArrayList()

    /**
     * Keys are a mark ("10" or "200") followed by connectUUID, so each new connectUUID starts with
     * no marks reported.
     */
    val connectDownloadedSizeReportedMap = hashMapOf<String, Boolean>()

    // priority protocol type
    var protocolPriorities: MutableList<Int> = ArrayList()
    /**
     * Index into protocolPriorities for the protocol connectImpl starts with; connectImpl reads
     * protocolPriorities at this index, so the list must not be empty there.
     */
    var currentProtocolPriorityIndex = 0

    // all server list and which server support chosen protocol, invalid if empty
    var mAllServers: MutableList<ServerItemGroup> = ArrayList()
    @JvmField
    var mValidServers: MutableList<ServerItemGroup> = ArrayList()

    // valid servers in auto-selection order
    @JvmField
    var sortedValidServers: MutableList<ServerItem> = ArrayList()

    // server selection by user:manual selection;null:auto selection
    @JvmField
    var selectedServer: ServerItem? = null
    @JvmField
    var mAutoMode = true
    @JvmField
    val loadDataHelper = LoadDataHelper(this)
    /**
     * Only one ping task runs at a time; pingServers returns early while it is running.
     */
    private var mPingServerItemAsyncTask: PingServerItemAsyncTask? = null

    /**
     * 0：not started
     * 1：refreshing server list
     * 2：pinging servers
     * 4：loading server list failed
     */
    @JvmField
    var mServerState = 0

    /**
     * state 0:disconnected
     * state 3:connected
     * state 4:connect timed out
     * state 2 becomes 3 when the timeout check runs
     */
    private var mLinkState = 0
    /**
     * Cleared by connectImpl, disConnect and onGetServerListError; while it is set, a server-list
     * error also sends onDisconnected to listeners.
     */
    @JvmField
    var mPendingConnect = false
    /**
     * Bytes downloaded on the current connection, as reported by onFlowReport; onConnecting resets
     * it to 0 so the download marks count from zero.
     */
    private var currentConnectDownloadSize = 0L

    companion object {
        @Volatile
        private var mInstance: VpnLinkManager? = null
        /**
         * A value of -1 means no attempt is in progress; disConnect sets it, and onReconnect then
         * refuses to retry.
         */
        var lastStartConnectTime: Long = -1
        private var lastConnectImplTime: Long = -1
        private const val TAG = "yhd_vpnLink"

        @JvmStatic
        fun getInstance(): VpnLinkManager {
            if (mInstance == null) {
                synchronized(VpnLinkManager::class.java) {
                    if (mInstance == null) {
                        mInstance = VpnLinkManager()
                    }
                }
            }
            return mInstance!!
        }

        /**
         * 20 * 2000 = 40,000 ms; it is passed to the link stats and to the connecting-timeout
         * event.
         */
        const val TIME_OUT_MILLIS = (20 * 2000).toLong()
        var lastServerlistTime: Long = 0
        @JvmField
        var lastPingTime: Long = 0

        @JvmStatic
        fun formatDownloadedSizeByMB(size: Long): Float {
            // l is the power of 1024, capped to 0..3. For example, 15,728,640 bytes gives log1024
            // ≈ 2.39, so l = 2 and 15.0 is returned; 500 KB gives l = 1, so 0 is returned. For
            // size 0, ln gives negative infinity, which max clamps to 0.
            val l = max(0.0, min(ln(size.toDouble()) / ln(1024.0), 3.0))
                .toInt()
            val sizeInUnit = ((size.toDouble()) / 1024.0.pow(l.toDouble())).toFloat()
            // only sizes in the MB range are returned, anything else counts as 0
            return if (l == 2) sizeInUnit else 0f
        }
    }

    init {
        // Assigning the listener replaces whatever listener VpnAgent held, so every engine event
        // passes through this manager before listeners see it.
        VpnAgent.getInstance(mContext).mVpnListener = object : VpnListener {
            override fun onConnecting(server: ServerItem?) {
                currentConnectDownloadSize = 0L
                collectVpnListeners()?.forEach { it.onConnecting(server) }
            }

            override fun onAuth(intent: Intent?) {
                collectVpnListeners()?.forEach { it.onAuth(intent) }
            }

            // The tunnel is up but the app may still wait (state 2); the longest wait any
            // listener asks for is used.
            override fun onPreConnected(server: ServerItem?): Long {
                if (mLinkState != 3) {
                    mLinkState = 2
                }
                var wait = 0L
                // For example, listeners asking 0 and 3000 ms give 3000.
                collectVpnListeners()?.forEach { wait = max(wait, it.onPreConnected(server)) }
                return wait
            }

            override fun onConnected(server: ServerItem?) {
                // The link is up, so the pending timeout check is no longer needed.
                mHandler.removeCallbacks(timeoutRunnable)
                mLinkState = 3
                lastConnectedTimestamp = System.currentTimeMillis()
                MMKVUtils.putLong(lastConnectedTimestamp, "key_last_connected_timestamp")
                // The duration is measured from lastStartConnectTime to now; the report runs later
                // on the main looper.
                mHandler.post(VpnConnectedReportRunnable(lastConnectedTimestamp - lastStartConnectTime))
                collectVpnListeners()?.forEach { it.onConnected(server) }
            }

            override fun onConnectedStat(server: ServerItem?) {
                // No stat is sent without a server.
                val item = server ?: return
                val now = System.currentTimeMillis()
                BaseHttp.statServerLinkStat(
                    true, mContext, lastStartConnectTime, now, TIME_OUT_MILLIS, 0L,
                    ((now - lastStartConnectTime) / 1000).toString(), "", 1, item, connectUUID,
                    DottingUtil.getConnProto().toInt()
                )
            }

            override fun onDisconnected(server: ServerItem?) {
                mHandler.removeCallbacks(timeoutRunnable)
                // Stats are sent only when there was a server and the state was not already
                // disconnected. formattedConnectedDurationSeconds is read before mLinkState is
                // reset, so a link in state 3 still reports its seconds.
                if (server != null && mLinkState != 0) {
                    BaseHttp.statServerLinkStat(
                        false, mContext, lastStartConnectTime, lastConnectedTimestamp, TIME_OUT_MILLIS,
                        System.currentTimeMillis(), formattedConnectedDurationSeconds, "", 0, server,
                        connectUUID, DottingUtil.getConnProto().toInt()
                    )
                }
                mLinkState = 0
                lastConnectedTimestamp = -1L
                MMKVUtils.putLong(-1L, "key_last_connected_timestamp")
                collectVpnListeners()?.forEach { it.onDisconnected() }
            }

            override fun onError() {
                mHandler.removeCallbacks(timeoutRunnable)
                mLinkState = 0
                // The failure time is measured from lastStartConnectTime.
                DottingUtil.onEventVpnConnectFail(System.currentTimeMillis() - lastStartConnectTime, "start_error")
                collectVpnListeners()?.forEach { it.onError() }
            }

            override fun onFlowReport(downloadedFlow: Long) {
                currentConnectDownloadSize = downloadedFlow
                reportVpnDownloadedFlow()
            }

            // A drop before the tunnel was up tries the next protocol, then the next host,
            // unless the attempt was already ended by the user or the timeout.
            override fun onReconnect(server: ServerItem?): Boolean {
                DottingUtil.onEventVpnConnectFail(System.currentTimeMillis() - lastStartConnectTime, "dropped")
                // lastStartConnectTime is -1 after disConnect, and state 4 follows a timeout; in
                // both cases the drop is final.
                if (lastStartConnectTime == -1L || mLinkState == 4) {
                    return false
                }
                // Removing first keeps at most one reconnect pending, so repeated drops within a
                // second cause one retry.
                mHandler.removeCallbacks(delayReconnectRunnable)
                mHandler.postDelayed(delayReconnectRunnable, 1000)
                return true
            }
        }
    }

    // reports the 10 MB and 200 MB download marks once per connection
    private fun reportVpnDownloadedFlow() {
        // Each mark fires once per connectUUID and only after the MB value passes it.
        // formatDownloadedSizeByMB is non-zero only between 1024² and 1024³ bytes, so 12 MB passes
        // the 10 mark but not the 200 mark.
        if (!isConnectDownloadedSizeReported("10") && formatDownloadedSizeByMB(currentConnectDownloadSize) > 10.0f) {
            val successTimes = MMKVUtils.getLong("key_conn_server_succ_times", 0L)
            val isDisconnected = !isConnected
            DottingUtil.firebaseAnalytics.logEvent("vpn_downloaded_10mb") {
                DottingUtil.setCommonEventParams(this)
                param("v_count", successTimes)
                param("is_disconnected", if (isDisconnected) "1" else "0")
            }
            connectDownloadedSizeReportedMap["10$connectUUID"] = true
        }
        if (!isConnectDownloadedSizeReported("200") && formatDownloadedSizeByMB(currentConnectDownloadSize) > 200.0f) {
            val successTimes = MMKVUtils.getLong("key_conn_server_succ_times", 0L)
            val isDisconnected = !isConnected
            DottingUtil.firebaseAnalytics.logEvent("vpn_downloaded_200mb") {
                DottingUtil.setCommonEventParams(this)
                param("v_count", successTimes)
                param("is_disconnected", if (!isDisconnected) "0" else "1")
            }
            connectDownloadedSizeReportedMap["200$connectUUID"] = true
        }
    }

    /**
     * Null listeners are ignored and each listener is added once; the lock guards the list against
     * collectVpnListeners.
     */
    fun addVpnListener(vpnListener: ILinkStateNotify?) {
        vpnListener?.let {
            synchronized(mListeners) {
                if (!mListeners.contains(it)) {
                    mListeners.add(it)
                }
            }
        }
    }

    /**
     * Returns a snapshot, so listeners can add listeners during a callback without changing the
     * list being iterated; returns null when there are none, which callers skip with ?.
     */
    fun collectVpnListeners(): Array<ILinkStateNotify>? {
        synchronized(mListeners) {
            if (mListeners.size > 0) {
                return mListeners.toTypedArray()
            }
        }
        return null
    }

    /**
     * With reconnect false, the engine gets the manual server or else bestServerItem. With
     * reconnect true, it walks from selectedServer to the next protocol or host. It then registers
     * receivers, checks VPN permission and starts the service with the chosen protocol.
     */
    fun connectImpl(reconnect: Boolean) {
        mPendingConnect = false
        // With no valid servers nothing is started, and the pending flag is already cleared.
        if (mValidServers.isEmpty()) {
            Toast.makeText(mContext, "no server found, please try again", Toast.LENGTH_LONG).show()
            return
        }
        if (!reconnect) {
            if (selectedServer != null) {
                VpnAgent.getInstance(mContext).mSelectedServer = selectedServer
            } else {
                VpnAgent.getInstance(mContext).mSelectedServer = bestServerItem
            }
        } else {
            // If selectedServer's host is not found in any group, both indexes stay 0 and the
            // first host is used.
            val tempServerItem: ServerItem? = selectedServer
            var isTryOtherProtocolSuccessful = false
            val candidateServerItem: ServerItem?

            if (mValidServers.size > 0) {
                var groupIndex = 0
                var hostIndex = 0

                // If the protocol of the current node is not successful, try to switch the protocol first
                loop@ for ((outerIndex, group) in mValidServers.withIndex()) {
                    for ((innerIndex, item) in group.hosts.withIndex()) {
                        if (!TextUtils.equals(item.host, tempServerItem?.host)) continue
                        // Only protocols after the current one are tried, so each host goes
                        // through its supported protocols once, in priority order.
                        for (i in currentProtocolPriorityIndex + 1 until protocolPriorities.size) {
                            if (item.isSupportProtocol(protocolPriorities[i])) {
                                currentProtocolPriorityIndex = i
                                isTryOtherProtocolSuccessful = true
                                break
                            }
                        }
                        // No untried protocol is left, so the next host in the same group is used,
                        // starting again from the first protocol.
                        if (!isTryOtherProtocolSuccessful) {
                            currentProtocolPriorityIndex = 0
                            groupIndex = outerIndex
                            hostIndex = innerIndex + 1
                        } else {
                            groupIndex = outerIndex
                            hostIndex = innerIndex
                        }
                        break@loop
                    }
                }

                // reconnect and adjust reconnect server
                if (hostIndex >= mValidServers[groupIndex].hosts.size) {
                    groupIndex++
                    hostIndex = 0
                }
                if (groupIndex >= mValidServers.size) {
                    groupIndex = 0
                }
                // A premium group (hostLevel 1) without a subscription sends the retry to the
                // first host of the first group instead.
                if (mValidServers[groupIndex].hostLevel == 1
                    && !BillingManager.instance.isSubscribed
                ) {
                    groupIndex = 0
                    hostIndex = 0
                }
                candidateServerItem = mValidServers[groupIndex].hosts[hostIndex]
            } else {
                candidateServerItem = null
            }
            // When the host changed, the protocol index is moved to the first protocol that host
            // supports.
            if (!isTryOtherProtocolSuccessful) {
                setCurrentProtocolPriorityIndex(candidateServerItem)
            }
            selectedServer = candidateServerItem
            AGILog.d(TAG, "reconnect next server %s", candidateServerItem?.host)
            VpnAgent.getInstance(mContext).mSelectedServer = selectedServer
        }
        lastConnectImplTime = System.currentTimeMillis()
        val vpnAgent = VpnAgent.getInstance(mContext)
        // Read after both branches, so it uses the index the server selection just set.
        val protocol = protocolPriorities[currentProtocolPriorityIndex]
        // register the connection state receivers only once
        if (vpnAgent.mConnectReceiver == null) {
            val connectReceiver = vpnAgent.ConnectReceiver()
            vpnAgent.mConnectReceiver = connectReceiver
            LocalBroadcastManager.getInstance(vpnAgent.mContext)
                .registerReceiver(connectReceiver, IntentFilter("connectionState"))
            vpnAgent.mContext.registerReceiver(
                connectReceiver,
                IntentFilter(VpnHelper.getAction(vpnAgent.mContext, "openvpn_broadcast_status"))
            )
        }
        try {
            // a non-null intent means the user still has to grant the VPN permission
            if (VpnService.prepare(vpnAgent.mContext) != null) {
                vpnAgent.mHandler.post(vpnAgent.AuthRunnable())
                return
            }
        } catch (e: Throwable) {
            // If the permission check throws, the error is reported through VpnAgent's error
            // runnable instead of starting the service.
            vpnAgent.mHandler.post(vpnAgent.ErrorRunnable(4))
            return
        }
        try {
            // ConnectingRunnable is posted only when startVpnService returns true.
            if (vpnAgent.startVpnService(protocol)) {
                vpnAgent.mHandler.post(vpnAgent.ConnectingRunnable())
            }
        } catch (e: IllegalStateException) {
            AGILog.d("vpnLink", "connect exception %s", e.message)
            AGILog.d("vpnLink", "exception then disconnect", e.message)
            // An IllegalStateException while starting tears the engine down with
            // disconnect(false).
            vpnAgent.disconnect(false)
        }
    }

    /**
     * @param reportTimes  formatted connected duration in seconds
     * @param reportScenes disconnect scene
     */
    fun disConnect(reportTimes: String, reportScenes: DisconnectScenes) {
        AGILog.d(TAG, "user disConnect()")
        // Setting lastStartConnectTime to -1 and removing both runnables stop any timeout or
        // automatic retry from restarting the link after the user stops it.
        mPendingConnect = false
        lastStartConnectTime = -1
        mHandler.removeCallbacks(timeoutRunnable)
        mHandler.removeCallbacks(delayReconnectRunnable)
        // Even with no live link, listeners still get onDisconnected so the UI can reset.
        if (mLinkState == 0 || mLinkState == 4) {
            collectVpnListeners()?.forEach { listener ->
                listener.onDisconnected()
            }
            return
        }
        // The engine flag is true only for the USER_HOME scene; the vpn_disconnected event is
        // logged only when an engine disconnect was requested.
        VpnAgent.getInstance(mContext)
            .disconnect(reportScenes == DisconnectScenes.USER_HOME)

        DottingUtil.firebaseAnalytics.logEvent("vpn_disconnected") {
            DottingUtil.setCommonEventParams(this)
            param("d_time", reportTimes)
            param("source", reportScenes.name)
        }
    }

    val bestServerItem: ServerItem?
        /**
         *auto select server
         *
         * @return return auto selected server
         */
        get() {
            if (sortedValidServers.isEmpty()) {
                // no sorted list, fall back to the first valid server
                if (mValidServers.isNotEmpty()) {
                    // Assumes the first valid group has at least one host.
                    val tempItem = mValidServers[0]
                    val first = tempItem.hosts[0]
                    setCurrentProtocolPriorityIndex(first)
                    return first
                }
                return null
            }
            // Returns the first sorted server that may be used, after matching the protocol index
            // to it; returns null when every sorted server is premium and the user is not
            // subscribed.
            sortedValidServers.forEach { tempInfo ->
                // skip premium servers (hostLevel 1) when not subscribed
                if (tempInfo.hostLevel == 1 && !BillingManager.instance.isSubscribed) {
                    return@forEach
                }

                setCurrentProtocolPriorityIndex(tempInfo)
                return tempInfo
            }
            return null
        }
    val curServerItem: ServerItem?
        /**
         * the user selects the node, or automatically selects the node.
         */
        get() {
            if (mValidServers.isEmpty()) {
                return null
            }
            // An invalid or null manual choice is replaced by the first valid host, which also
            // moves the protocol index.
            if (!isValidServer(selectedServer)) {
                selectedServer = mValidServers[0].hosts[0]
                setCurrentProtocolPriorityIndex(selectedServer)
            }
            return selectedServer
        }

    fun isValidServer(serverItem: ServerItem?): Boolean {
        if (mValidServers.isEmpty()) return false
        // Counts host matches across all groups; each match also calls
        // setCurrentProtocolPriorityIndex, so this check changes protocol state as it runs.
        return mValidServers.flatMap { it.hosts }.count {
            if (TextUtils.equals(
                    it.host,
                    serverItem?.host
                )
            ) {
                setCurrentProtocolPriorityIndex(it)
                true
            } else false
        } > 0
    }

    /**
     * Only state 3 counts as connected; state 2 does not count until onConnected or the timeout
     * check promotes it.
     */
    val isConnected: Boolean
        get() = (mLinkState == 3)

    override fun onGetServerListError() {
        mServerState = 4
        AGILog.d(TAG, "getDataFromNet onGetServerListError")

        // Every listener gets onServerPrepared; a listener waiting for a connect also gets
        // onDisconnected, since there is no list to connect with.
        collectVpnListeners()?.forEach { listener ->
            listener.onServerPrepared()
            if (mPendingConnect) {
                listener.onDisconnected()
            }
        }
        mPendingConnect = false
    }

    fun pingServers(dataForPing: List<ServerItemGroup>) {
        // The state is set to 2 even when an earlier ping task is still running and this call
        // returns.
        mServerState = 2
        if (mPingServerItemAsyncTask != null && mPingServerItemAsyncTask!!.isRunning) {
            return
        }
        mPingServerItemAsyncTask = null
        mPingServerItemAsyncTask = PingServerItemAsyncTask(this)

        if (!mPingServerItemAsyncTask!!.isRunning) {
            // The list is copied, so refreshServerListByUser clearing mAllServers does not empty
            // the list being pinged.
            mPingServerItemAsyncTask!!.serverItemGroups = ArrayList(dataForPing)
            mPingServerItemAsyncTask!!.execute()
        }
    }

    /**
     * Keeps the current index if the server supports that protocol, else takes the first supported
     * one. For example, with priorities [a, b, c], index 0 and a server supporting only c, the
     * index becomes 2. If nothing matches, the index is left as it is.
     */
    private fun setCurrentProtocolPriorityIndex(curServerItem: ServerItem?) {
        curServerItem ?: return

        // reset protocol priorities at first protocol priority
        if (currentProtocolPriorityIndex >= protocolPriorities.size) {
            currentProtocolPriorityIndex = 0
        }
        if (curServerItem.isSupportProtocol(protocolPriorities[currentProtocolPriorityIndex])) {
            return
        }
        protocolPriorities.indices.forEach { index ->
            if (curServerItem.isSupportProtocol(protocolPriorities[index])) {
                currentProtocolPriorityIndex = index
                return
            }
        }
    }

    fun refreshServerListByUser(requestSource: FetchServerListSource) {
        mServerState = 1
        // within 1 min of the last fetch, ping the cached list again; otherwise fetch a new list
        val serverListAge = System.currentTimeMillis() - lastServerlistTime
        // A negative age, such as after the clock is set back, or an empty cache also forces a
        // network fetch.
        if (serverListAge > 60 * 1000 || serverListAge < 0 || mAllServers.isEmpty()) {
            mAllServers.clear()
            loadDataHelper.getDataFromNet(requestSource)
        } else {
            pingServers(mAllServers)
        }
    }

    /**
     * Restores the timestamp from storage when the in-memory value is -1. It returns whole seconds
     * only while connected, for example 90,500 ms gives "90", and "" otherwise.
     */
    val formattedConnectedDurationSeconds: String get() {
        if (lastConnectedTimestamp == -1L) {
            lastConnectedTimestamp =
                MMKVUtils.getLong("key_last_connected_timestamp", -1L)
        }
        return if (lastConnectedTimestamp != -1L && isConnected) {
            ((System.currentTimeMillis() - lastConnectedTimestamp) / 1000).toString()
        } else ""
    }

    /**
     * Suffix for the download-mark keys, and the attempt id sent with link stats.
     */
    var connectUUID: String = ""

    fun isConnectDownloadedSizeReported(key: String): Boolean =
        true == connectDownloadedSizeReportedMap["$key$connectUUID"]

    /**
     * When it runs: state 3 does nothing, state 2 is treated as connected with selectedServer, and
     * any other state is recorded as timed out (state 4) and stopped.
     */
    val timeoutRunnable: Runnable = object : Runnable {
        override fun run() {
            if (mLinkState == 3) {
                mHandler.removeCallbacks(this)
                return
            }
            if (mLinkState == 2) {
                val connectedServerItem = selectedServer
                mLinkState = 3
                collectVpnListeners()?.forEach { listener ->
                    listener.onConnected(
                        connectedServerItem
                    )
                }
            } else {
                // timeout
                mLinkState = 4
                DottingUtil.firebaseAnalytics.logEvent("vpn_connecting_timeout") {
                    DottingUtil.setCommonEventParams(this)
                    param("out_time", TIME_OUT_MILLIS)
                }
                disConnect(formattedConnectedDurationSeconds, DisconnectScenes.TIMEOUT)
                // disConnect leaves a link that never came up (state 0 or 4) alone, so the engine
                // still starting is stopped here.
                VpnAgent.getInstance(mContext).disconnect(false)
            }
            // Drops any further queued copy of this check, so it acts at most once per posting.
            mHandler.removeCallbacks(this)
        }
    }

    /**
     * Posted by onReconnect with a 1000 ms delay; it runs connectImpl(true) to try the next
     * protocol or host.
     */
    private val delayReconnectRunnable = Runnable { connectImpl(true) }

    /**
     * Time the link reached state 3 through onConnected, or -1. It is mirrored in
     * key_last_connected_timestamp so the duration can be restored.
     */
    var lastConnectedTimestamp = -1L
}
