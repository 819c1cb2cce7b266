package free.vpn.unblock.proxy.agivpn.entity

/**
 * An entry of the server list's api_groups, which the app receives but does not read.
 */
class APIGroup
