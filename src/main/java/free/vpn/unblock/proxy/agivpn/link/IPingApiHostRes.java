package free.vpn.unblock.proxy.agivpn.link;

/**
 * Declares no methods; PingApiHostAsyncTask casts its callback to LoadDataHelper.
 */
public interface IPingApiHostRes {
}
