/*
 * Single-method callback that other code calls to report a VPN revoke.
 */
package free.vpn.unblock.proxy.agivpn.libagivpn;

public interface VpnRevokeListener {
    void vpnRevoke();
}
