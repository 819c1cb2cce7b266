/*
 * Holds one server host entry with its location, score, IKE settings, optional OpenVPN settings
 * and protocol code.
 */
package free.vpn.unblock.proxy.agivpn.entity

data class GroupHost(
    val city: String,
    val score: Double,
    val country_code: String,
    val country: String,
    val host_ip: String,
    val host_level: Int,
    val ike_conf: IkeConf,
    val openvpn_conf: OpenvpnConf?,
    val protocol: Int
)
