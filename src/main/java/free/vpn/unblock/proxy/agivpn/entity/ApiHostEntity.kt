package free.vpn.unblock.proxy.agivpn.entity

/**
 * One API host from the "agi_api_config" hosts list: the address pinged, the base URL requests go
 * to, the measured delay (-1 until pinged) and the host's load.
 */
data class ApiHostEntity(
    val host_ip: String,
    val base_url: String,
    var delay: Int = -1,
    val load: Int = 0
) {
    companion object {
        /** Used when the remote config lists no host: an example domain, never a real one. */
        @JvmStatic
        fun createDefaultEntity(): ApiHostEntity =
            ApiHostEntity("api.agivpn.example", "https://api.agivpn.example")
    }
}
