/*
 * Holds the TCP and UDP integer lists for OpenVPN settings.
 */
package free.vpn.unblock.proxy.agivpn.entity

data class OpenvpnConf(
    val tcp: List<Int>?,
    val udp: List<Int>?,
)
