package free.vpn.unblock.proxy.agivpn.link;

/**
 * Told when loading the server list fails.
 */
public interface IGetServerListRes {
    void onGetServerListError();
}
