/*
 * Builds namespaced broadcast actions as package name + ".vpnsdk." + action; a null context drops
 * the package part.
 */
package free.vpn.unblock.proxy.agivpn.libagivpn;

import android.content.Context;

public final class VpnHelper {

    public static String getAction(Context context, String action) {
        return (context == null ? "" : context.getPackageName()) + ".vpnsdk." + action;
    }
}
