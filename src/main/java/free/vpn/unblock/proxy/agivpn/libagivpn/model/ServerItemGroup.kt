/*
 * One titled group of servers for a country and host level, with a view type that defaults to 1.
 */
package free.vpn.unblock.proxy.agivpn.libagivpn.model

class ServerItemGroup {
    var title: String = ""
    var hostLevel: Int = 0
    var countryCode: String = ""
    @JvmField
    var hosts: List<ServerItem> = ArrayList()
    var itemViewType: Int = 1
}
