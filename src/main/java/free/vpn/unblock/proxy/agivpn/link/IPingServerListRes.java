/*
 * Carries no methods; PingServerItemAsyncTask casts its callback of this type to VpnLinkManager.
 */
package free.vpn.unblock.proxy.agivpn.link;

public interface IPingServerListRes {
}
