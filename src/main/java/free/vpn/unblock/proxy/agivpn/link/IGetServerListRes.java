package free.vpn.unblock.proxy.agivpn.link;

/**
 * Declares no methods, so any use has to go through the implementing type.
 */
public interface IGetServerListRes {
}
