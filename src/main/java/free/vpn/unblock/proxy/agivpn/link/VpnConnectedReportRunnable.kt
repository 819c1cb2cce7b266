/*
 * Counts each successful VPN connection in persistent storage, then logs a vpn_connected analytics
 * event with that count and the connect duration passed in.
 */
package free.vpn.unblock.proxy.agivpn.link

import com.google.firebase.analytics.ktx.logEvent
import free.vpn.unblock.proxy.agivpn.common.util.MMKVUtils
import free.vpn.unblock.proxy.agivpn.utils.DottingUtil

class VpnConnectedReportRunnable(
    private val duration: Long
) : Runnable {

    override fun run() {
        var successTimes = MMKVUtils.getLong("key_conn_server_succ_times", 0L)
        successTimes += 1
        MMKVUtils.putLong(successTimes, "key_conn_server_succ_times")
        DottingUtil.firebaseAnalytics.logEvent("vpn_connected") {
            DottingUtil.setCommonEventParams(this)
            param("v_count", successTimes)
            // is_first is "1" only when the stored count was 0 before this increment.
            param("is_first", if (successTimes == 1L) "1" else "0")
            param("d_time", duration)
        }
    }
}
