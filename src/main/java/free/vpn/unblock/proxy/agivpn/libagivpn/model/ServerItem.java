/*
 * Server entry that extends VpnServer with OpenVPN ports, per-protocol support flags and a server
 * score. Servers are ranked by a client score that mixes the server score with measured delay, and
 * natural-order sorting puts the highest client score first.
 */
package free.vpn.unblock.proxy.agivpn.libagivpn.model;

import java.util.List;

public final class ServerItem extends VpnServer implements  Comparable {

    public final String type = "1";
    public String host = "";
    public List<Integer> ovConfUdp;
    public List<Integer> ovConfTcp;
    public String hostGroupTitle = "";
    public boolean isSupportOpenVPNUdp;
    public boolean isSupportOpenVPNTcp;
    public int hostLevel;
    public String userGroup = "";
    public boolean isSupportIkev2;
    public Double score = 0.0;
    public String city = "";

    @Override
    public int compareTo(Object o) {//倒序排列
        ServerItem serverItem = (ServerItem) o;
        double src = getClientScore(); //自己的分值
        double dst = serverItem.getClientScore();  //比较的目标分值
        return src > dst ? -1 : src == dst ? 0 : 1;
    }

    /**
     * Example: score 80 and delay 400 give 80*0.7 + (2000-400)*0.3/2000*100 = 56 + 24 = 80. An
     * unmeasured delay of -1, or 0, gives -100, so that server sorts last. Delays above 2000 make
     * the delay term negative.
     */
    public double getClientScore() {
        // 评分=ser评分*0.7+(2000-res)*0.3/2000*100
        if (this.delay <= 0)
            return -100;
        return this.score * 0.7 + (2000 - this.delay) * 0.3 / 2000 * 100;
    }

    /**
     * Protocol 1 returns the first UDP port and 2 the first TCP port; the matching list must be
     * non-empty. Any other code returns 0.
     */
    public int getPort(int protocol) {
        int result = 0;
        if (1 == protocol) {
            result = ovConfUdp.get(0);
        } else if (2 == protocol) {
            result = ovConfTcp.get(0);
        }
        return result;
    }

    /**
     * Protocol codes: 1 is OpenVPN UDP, 2 OpenVPN TCP and 8 IKEv2; every other code yields false.
     */
    public boolean isSupportProtocol(int protocol) {
        boolean result = false;
        if (1 == protocol) {
            result = isSupportOpenVPNUdp;
        } else if (2 == protocol) {
            result = isSupportOpenVPNTcp;
        } else if (8 == protocol) {
            result = isSupportIkev2;
        }
        return result;
    }

    @Override
    public String toString() {
        // getPort(0) takes the no-protocol branch, so the port always prints as 0.
        return "ServerItem{" +
                "type='" + type + '\'' +
                ", host='" + host + '\'' +
                ", port=" + getPort(0) +
                ", city='" + city + '\'' +
                ", desc='" + null + '\'' +
                ", pwd='" + null + '\'' +
                ", method='" + null + '\'' +
                ", scheme='" + null + '\'' +
                ", scheme_param='" + null + '\'' +
                '}';
    }
}
