/*
 * Serializable holder for one node's connection parameters: port, password, protocol and obfs
 * settings with their parameters, an auth scheme and a remote DNS address. Callers set the fields
 * directly, and only remoteDns has a default.
 */
package free.vpn.unblock.proxy.agivpn.libagivpn.model;

import java.io.Serializable;

public final class SSRNodeInfo implements Serializable {
    private final static String DEFAULT_DNS = "8.8.8.8";
    public String protocol;
    public String protocol_param;
    public String authscheme;
    public int port;
    public String password;
    public String obfs;
    public String obfs_param;
    /**
     * Keeps the constant DNS address unless a caller overwrites it.
     */
    public String remoteDns = DEFAULT_DNS;

    @Override
    public String toString() {
        // serverIp and delay always print as null because the class holds no such fields.
        return "SSRNodeInfo{" +
                "serverIp='" + null + '\'' +
                ", protocol='" + protocol + '\'' +
                ", protocol_param='" + protocol_param + '\'' +
                ", authscheme='" + authscheme + '\'' +
                ", port=" + port +
                ", password='" + password + '\'' +
                ", obfs='" + obfs + '\'' +
                ", obfs_param='" + obfs_param + '\'' +
                ", delay='" + null + '\'' +
                ", remoteDns='" + remoteDns + '\'' +
                '}';
    }
}
