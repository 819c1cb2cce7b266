package com.google.android.gms.internal.ads;

import free.vpn.unblock.proxy.agivpn.libagivpn.model.SSRNodeInfo;
import free.vpn.unblock.proxy.agivpn.libagivpn.model.ServerItem;

/**
 * The SSR node of the server being connected, which ACVpnService hands to the SSR backend.
 */
public final class zzcwl {
    public static SSRNodeInfo ssrNodeInfoFree = new SSRNodeInfo();

    public static void parseFromVpnServer(ServerItem server) {
        SSRNodeInfo info = new SSRNodeInfo();
        info.password = server.password;
        ssrNodeInfoFree = info;
    }
}
