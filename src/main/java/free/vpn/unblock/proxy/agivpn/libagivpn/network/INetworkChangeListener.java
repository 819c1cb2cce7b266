/*
 * Callback for connectivity changes; NetworkManager passes it no network type.
 */
package free.vpn.unblock.proxy.agivpn.libagivpn.network;

public interface INetworkChangeListener {
    void onNetworkChanged();
}
