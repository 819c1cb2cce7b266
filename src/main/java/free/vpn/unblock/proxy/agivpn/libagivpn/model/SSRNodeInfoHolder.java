package free.vpn.unblock.proxy.agivpn.libagivpn.model;

/**
 * The SSR node of the server being connected, which ACVpnService hands to the SSR backend.
 */
public final class SSRNodeInfoHolder {
    public static SSRNodeInfo ssrNodeInfoFree = new SSRNodeInfo();

    public static void parseFromVpnServer(ServerItem server) {
        SSRNodeInfo info = new SSRNodeInfo();
        info.password = server.password;
        ssrNodeInfoFree = info;
    }
}
