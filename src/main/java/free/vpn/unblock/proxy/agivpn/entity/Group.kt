package free.vpn.unblock.proxy.agivpn.entity

/**
 * A location of the server list: its title, country and hosts.
 */
data class Group(
    val title: String,
    val country_code: String,
    val hosts: List<GroupHost>
)
