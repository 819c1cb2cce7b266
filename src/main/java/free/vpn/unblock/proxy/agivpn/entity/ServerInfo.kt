/*
 * Parses a server-list JSON into ServerInfo and flattens its VIP and common groups into
 * ServerItemGroup lists. transferToServerItemGroup reads the stored user and the subscription
 * state, then calls internalTransfer once per group list. Each call appends to one shared output
 * list, so the call order sets the display order. Each host's protocol bitmask is decoded against
 * the constants below into per-protocol support flags, and the OpenVPN flags also need a non-empty
 * list. getPriorities supplies a fixed protocol order when no ServerInfo is available.
 */
package free.vpn.unblock.proxy.agivpn.entity

import com.google.gson.Gson
import free.vpn.unblock.proxy.agivpn.billing.BillingManager
import free.vpn.unblock.proxy.agivpn.libagivpn.model.ServerItem
import free.vpn.unblock.proxy.agivpn.libagivpn.model.ServerItemGroup
import free.vpn.unblock.proxy.agivpn.utils.AppMMKV

/**
 * These are bits tested against GroupHost.protocol: OpenVPN is the UDP and TCP bits together, and
 * IKEv2 is a separate bit, so a protocol of 0x0B enables all three.
 */
const val OpenVPN_UDP = 0x01
const val OpenVPN_TCP = 0x02
const val OpenVPN = 0x03
const val IKEv2 = 0x08

data class ServerInfo(
    val api_groups: List<APIGroup>,
    val app_id: Int,
    val app_type: Int,
    val common_groups: List<Group>,
    val vip_groups: List<Group>,
    val fetch_interval: Int,
    val ping_interval: Int,
    val priorities: List<Int>,
    val user_group: String,
) {
    companion object {
        /**
         * Returns IKEv2, which is also the first entry of the fallback order in getPriorities.
         */
        fun getDefaultPriority() : Int {
            return IKEv2
        }
        fun getPriorities(serverInfo : ServerInfo?) : List<Int> {
            // Without server data the order is IKEv2, then OpenVPN UDP, then OpenVPN TCP;
            // otherwise the server's list is returned as given.
            return if (serverInfo == null) {
                listOf(IKEv2, OpenVPN_UDP, OpenVPN_TCP)
            } else {
                serverInfo.priorities
            }
        }
        /**
         * Malformed JSON makes Gson throw here rather than return null, unlike User.jsonToUser, so
         * callers need to catch.
         */
        fun jsonToServerInfo(jsonString: String): ServerInfo? {
            val gson = Gson()
            return gson.fromJson(jsonString, ServerInfo::class.java)
        }

        fun transferToServerItemGroup(serverInfo: ServerInfo?): List<ServerItemGroup> {
            val allHostsGroups: MutableList<ServerItemGroup> = ArrayList<ServerItemGroup>()

            // The stored user's credentials are copied into every ServerItem; a null user leaves
            // account and password null.
            val user = AppMMKV.getUser()


            // A null serverInfo yields an empty list.
            if (serverInfo != null) {
                // Subscribers get the VIP groups listed first
                if (BillingManager.instance.isSubscribed) {
                    internalTransfer(serverInfo.vip_groups, serverInfo.user_group, allHostsGroups, user)
                    internalTransfer(serverInfo.common_groups, serverInfo.user_group, allHostsGroups, user)
                } else {
                    internalTransfer(serverInfo.common_groups, serverInfo.user_group, allHostsGroups, user)
                    internalTransfer(serverInfo.vip_groups, serverInfo.user_group, allHostsGroups, user)
                }
            }

            return allHostsGroups
        }

        private fun internalTransfer(
            hostsFromServer: List<Group>?,
            user_group: String,
            allHostsGroups: MutableList<ServerItemGroup>,
            user: User?
        ): MutableList<ServerItemGroup> {
            // A null list adds nothing and returns the same accumulator.
            if (hostsFromServer == null) {
                return allHostsGroups
            }
            // 遍历所有的 Group
            for (group in hostsFromServer) {
                val currentHostGroup: MutableList<ServerItem> = ArrayList<ServerItem>()
                // There is one ServerItemGroup per Group, and it is added to the output only if
                // the group produced at least one host.
                val currentHostsGroup = ServerItemGroup()

                // 遍历每个 Group 中的 GroupHost
                for (groupHost in group.hosts) {
                    val currentHost = ServerItem()


                    // These group fields are reassigned for every host, so the last host's values
                    // remain: hosts with levels 0 then 1 leave hostLevel 1.
                    currentHostsGroup.countryCode = groupHost.country_code
                    currentHostsGroup.hostLevel = groupHost.host_level
                    currentHostsGroup.title = group.title

                    currentHost.userGroup = user_group

                    currentHost.country = groupHost.country
                    currentHost.city = groupHost.city
                    currentHost.countryCode = groupHost.country_code
                    currentHost.host = groupHost.host_ip
                    currentHost.hostLevel = groupHost.host_level
                    currentHost.hostGroupTitle = group.title

                    currentHost.score = groupHost.score

                    val countryCode = group.country_code

                    currentHost.eapUser = groupHost.ike_conf.eap_user
                    currentHost.eapPassword = groupHost.ike_conf.eap_pass
                    val psk = groupHost.ike_conf.psk
                    val remoteId = groupHost.ike_conf.remote_id
                    currentHost.rsaRemoteId = groupHost.ike_conf.rsa_remote_id
                    val xauthPass = groupHost.ike_conf.xauth_pass

                    currentHost.account = user?.username
                    currentHost.password = user?.password

                    currentHost.protocol = groupHost.protocol
                    currentHost.ovConfTcp = groupHost.openvpn_conf?.tcp
                    currentHost.ovConfUdp = groupHost.openvpn_conf?.udp

                    // For example, protocol 0x0A with tcp [443] and no udp list gives IKEv2 true,
                    // TCP true and UDP false.
                    currentHost.isSupportIkev2 = isSupportIKEv2(groupHost)
                    currentHost.isSupportOpenVPNUdp = isSupportOpenVPNUdp(groupHost)
                    currentHost.isSupportOpenVPNTcp = isSupportOpenVPNTcp(groupHost)


                    currentHostGroup.add(currentHost)
                }


                // Groups with no hosts are skipped, so the output can hold fewer groups than the
                // input.
                if (currentHostGroup.isNotEmpty()) {
                    currentHostsGroup.hosts = currentHostGroup

                    allHostsGroups.add(currentHostsGroup)
                }
            }
            // Returns the same list it was given, now appended to.
            return allHostsGroups
        }

        private fun isFreeHost(groupHost: GroupHost): Boolean {
            return groupHost.host_level == 0
        }

        private fun isSupportOpenVPNUdp(groupHost: GroupHost): Boolean {
            // Needs the UDP bit 0x01 in protocol and at least one UDP port. For example, protocol
            // 0x09 with udp [1194] passes, and protocol 0x02 does not.
            return (OpenVPN_UDP and groupHost.protocol) == OpenVPN_UDP && !groupHost.openvpn_conf?.udp.isNullOrEmpty()
        }

        private fun isSupportOpenVPNTcp(groupHost: GroupHost): Boolean {
            // This is the same test as the UDP check, using bit 0x02 and the TCP list; a null
            // openvpn_conf counts as empty.
            return (OpenVPN_TCP and groupHost.protocol) == OpenVPN_TCP && !groupHost.openvpn_conf?.tcp.isNullOrEmpty()
        }

        private fun isSupportIKEv2(groupHost: GroupHost): Boolean {
            // Only the protocol bit is checked and no IKE settings are required, so protocol 0x08
            // alone gives true.
            return IKEv2 == (groupHost.protocol and IKEv2)
        }
    }
}
