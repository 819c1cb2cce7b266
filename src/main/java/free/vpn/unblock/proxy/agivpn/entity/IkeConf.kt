/*
 * Groups the IKE credentials and remote identities that each GroupHost carries.
 */
package free.vpn.unblock.proxy.agivpn.entity

data class IkeConf(
    val eap_pass: String,
    val eap_user: String,
    val psk: String,
    val remote_id: String,
    val rsa_remote_id: String,
    val xauth_pass: String
)
