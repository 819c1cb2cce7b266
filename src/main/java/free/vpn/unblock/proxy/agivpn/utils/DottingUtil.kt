/*
 * Sends Firebase Analytics events and user properties. setCommonEventParams fills a
 * ParametersBuilder with the current connection's uuid, server details, protocol and port, all
 * read from the VpnLinkManager singleton. The connection events start from it and then add their
 * own fields before logging. The API events instead build a plain Bundle from their arguments.
 * getConnProto picks the protocol that both the common params and the port lookup depend on.
 */
package free.vpn.unblock.proxy.agivpn.utils

import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase

import free.vpn.unblock.proxy.agivpn.entity.LocalIpInfo
import free.vpn.unblock.proxy.agivpn.entity.ServerInfo
import free.vpn.unblock.proxy.agivpn.entity.User
import free.vpn.unblock.proxy.agivpn.link.VpnLinkManager

object DottingUtil {
    /**
     * One shared analytics instance, also used directly by the profile fragment.
     */
    val firebaseAnalytics: FirebaseAnalytics = Firebase.analytics

    fun setCommonEventParams(builder: ParametersBuilder) {
        builder.param("uuid", VpnLinkManager.getInstance().connectUUID)
        // Host, country code and city are added only when a current server exists and the field is
        // non-null; otherwise the key is left out.
        VpnLinkManager.getInstance().curServerItem?.host?.let { builder.param("host_ip", it) }
        VpnLinkManager.getInstance().curServerItem?.countryCode?.let { builder.param("host_cc", it) }
        VpnLinkManager.getInstance().curServerItem?.city?.let { builder.param("city", it) }
        builder.param("conn_proto", getConnProto())
        // Port for the chosen protocol on the current server, or 0 when no server is selected or
        // the lookup returns null.
        builder.param("conn_port", VpnLinkManager.getInstance().curServerItem?.getPort(getConnProto().toInt())?.toLong() ?: 0L)
        // Calling toString on a nullable value gives the text "null" when no server is selected,
        // so these two keys are always present.
        builder.param("client_score", VpnLinkManager.getInstance().curServerItem?.clientScore.toString())
        builder.param("host_score", VpnLinkManager.getInstance().curServerItem?.score.toString())
    }

    // Protocol at the current priority index, or the default priority when none is available
    fun getConnProto(): Long {
        // Example: priorities [3, 1] with index 1 give 1, while index 2 is out of range and falls
        // back to the default.
        return if (VpnLinkManager.getInstance().protocolPriorities.isNotEmpty() && VpnLinkManager.getInstance().currentProtocolPriorityIndex < VpnLinkManager.getInstance().protocolPriorities.size) {
            VpnLinkManager.getInstance().protocolPriorities[VpnLinkManager.getInstance().currentProtocolPriorityIndex].toLong()
        } else ServerInfo.getDefaultPriority().toLong()
    }

    fun initRemoteUserProperty(user: User?) {
        // IP and country come from LocalIpInfo's static fields and are set even when user is null.
        firebaseAnalytics.setUserProperty("device_ip", LocalIpInfo.localIp)
        firebaseAnalytics.setUserProperty("ip_cc", LocalIpInfo.localCountryCode)
        if (user != null) {
            // The device id becomes both a user property and the analytics user id.
            firebaseAnalytics.setUserProperty("device_id", user.device_id.toString())
            firebaseAnalytics.setUserId(user.device_id.toString())
        }
    }

    @JvmStatic
    fun onEventApiException(uuid: String?, url: String, status: String?, method: String, exc: String?) {
        val bundle = Bundle().apply {
            // A null uuid or exc is left out, while a null status is still put under its key.
            uuid?.let { putString("uuid", it) }
            putString("url", url)
            putString("status", status)
            putString("method", method)
            exc?.let { putString("exc", it) }
            putString("enc", "1")
        }
        firebaseAnalytics.logEvent("api_exception", bundle)
    }

    fun onEventApiRequest(uuid: String?, url: String, status: String, method: String, duration: String) {
        val bundle = Bundle().apply {
            uuid?.let { putString("uuid", it) }
            putString("url", url)
            putString("status", status)
            putString("method", method)
            putString("duration", duration)
            putString("enc", "1")
        }
        firebaseAnalytics.logEvent("api_request", bundle)
    }

    fun onEventUserDisconnect(dTime: String) {
        val builder = ParametersBuilder()
        setCommonEventParams(builder)
        // d_time goes in as a string here but as a long in onEventVpnConnectFail.
        builder.param("d_time", dTime)
        firebaseAnalytics.logEvent("user_disconnect", builder.bundle)
    }

    fun onEventVpnConnectFail(dTime: Long, connError: String) {
        val builder = ParametersBuilder()
        setCommonEventParams(builder)
        builder.param("d_time", dTime)
        builder.param("conn_error", connError)
        firebaseAnalytics.logEvent("vpn_connect_fail", builder.bundle)
    }
}
