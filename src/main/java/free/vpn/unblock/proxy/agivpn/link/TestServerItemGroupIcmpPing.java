/*
 * Measures the ICMP round-trip time to each ServerItem host by running the system ping command,
 * and stores the result in that item's delay field. A caller builds one TestPort per host in
 * testPorts and runs one IcmpPingTask per port on its own executor. The tasks write straight into
 * the shared ServerItem objects, so results are read from those items after the pool finishes.
 */
package free.vpn.unblock.proxy.agivpn.link;

import free.vpn.unblock.proxy.agivpn.libagivpn.model.ServerItem;
import free.vpn.unblock.proxy.agivpn.libagivpn.model.ServerItemGroup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public final class TestServerItemGroupIcmpPing {

    /**
     * Filled and iterated by the caller, with one entry per host of the groups in serverList.
     */
    public final ArrayList<TestPort> testPorts = new ArrayList<>();

    public List<ServerItemGroup> serverList;


    public static final class TestPort {

        public final ServerItem server;

        public TestPort(ServerItem server) {
            this.server = server;
        }

    }

    public static final class IcmpPingTask implements Runnable {

        public final TestPort port;

        public final String ipAddress;

        public IcmpPingTask(TestPort port) {
            this.port = port;
            // The host string goes to ping unchanged, whether it is a name or an address.
            ipAddress = port.server.host;
        }

        @Override
        public final void run() {
            double totalTime = 0;
            int replies = 0;
            try {
                // Up to three single-packet attempts are made. For example, replies of 12.3 and
                // 14.1 ms give ceil(26.4 / 2) = 14, and no reply at all gives -1.
                for (int i = 0; i < 3; i++) {
                    // 执行 ping 命令
                    ProcessBuilder processBuilder = new ProcessBuilder("ping", "-c", "1", "-W", String.valueOf(1), ipAddress);
                    Process process = processBuilder.start();

                    // 读取 ping 命令的输出，找到第一个往返时间即停止
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (line.contains("time=")) {
                            // 查找往返时间(ms)并累加
                            int start = line.indexOf("time=");
                            int end = line.indexOf(" ", start);
                            if (start != -1 && end != -1) {
                                totalTime += Double.parseDouble(line.substring(start + 5, end));
                                replies++;
                                // Only the first reply line of each attempt is counted.
                                break;
                            }
                        }
                    }
                    // 判断ping命令是否成功
                    if (process.waitFor() != 0) {
                        // A non-zero exit from ping ends the attempts, so a host whose first
                        // attempt fails is not tried again.
                        break;
                    }
                }
                // 计算平均往返时间: the mean of the replies, rounded up to whole ms so that a reply
                // always gives a positive delay
                port.server.delay = replies > 0 ? (int) Math.ceil(totalTime / replies) : -1;
            } catch (IOException | InterruptedException e) {
                // After an I/O failure or an interruption, delay is not written and keeps its
                // earlier value.
                e.printStackTrace();
            }
        }
    }
}
