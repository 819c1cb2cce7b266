package free.vpn.unblock.proxy.agivpn.libagivpn;

import android.content.Intent;

import free.vpn.unblock.proxy.agivpn.libagivpn.model.ServerItem;

/**
 * Vpn connection listener
 */
public interface VpnListener {

    void onConnecting(ServerItem server);

    /** The user has to grant the VPN permission through this intent first. */
    void onAuth(Intent intent);

    /** The tunnel is up; returns how many ms to wait before onConnected, 0 for none. */
    long onPreConnected(ServerItem server);

    void onConnected(ServerItem server);

    /** Reports the connection once it is up. */
    void onConnectedStat(ServerItem server);

    void onDisconnected(ServerItem server);

    void onError();

    /** Bytes received so far on this connection. */
    void onFlowReport(long downloadedFlow);

    /** The tunnel dropped before it was up; returns whether a reconnect was started. */
    boolean onReconnect(ServerItem server);
}
