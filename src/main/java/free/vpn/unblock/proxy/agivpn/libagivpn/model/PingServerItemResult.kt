package free.vpn.unblock.proxy.agivpn.libagivpn.model

/**
 * Both lists start empty, so readers never see null before results are filled.
 */
class PingServerItemResult {
    var sortedServerItems: List<ServerItem> = ArrayList()
    var serverItemGroups: List<ServerItemGroup> = ArrayList()
}
