/*
 * Holds ping results as a sorted flat server list next to grouped servers; both are empty by
 * default.
 */
package free.vpn.unblock.proxy.agivpn.libagivpn.model

class PingServerItemResult {
    @JvmField
    var sortedServerItems: List<ServerItem> = ArrayList()
    @JvmField
    var serverItemGroups: List<ServerItemGroup> = ArrayList()
}
