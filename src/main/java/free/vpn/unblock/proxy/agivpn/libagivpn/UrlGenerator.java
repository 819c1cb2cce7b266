/*
 * Keeps one shared, initially empty, raw-typed proxy list as a static field.
 */
package free.vpn.unblock.proxy.agivpn.libagivpn;

import java.util.ArrayList;

public final class UrlGenerator {

    public static final ArrayList sProxyList = new ArrayList<>();

}
