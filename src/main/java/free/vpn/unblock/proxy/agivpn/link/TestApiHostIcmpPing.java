package free.vpn.unblock.proxy.agivpn.link;

import free.vpn.unblock.proxy.agivpn.common.util.AGILog;
import free.vpn.unblock.proxy.agivpn.entity.ApiHostEntity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * A batch of API hosts to probe. Each TestPort wraps one host, and its task writes the result back
 * into that host.
 */
public final class TestApiHostIcmpPing {

    public final ArrayList<TestPort> testPorts = new ArrayList<>();

    public List<ApiHostEntity> serverList;


    public static final class TestPort {

        public final ApiHostEntity server;

        public TestPort(ApiHostEntity server) {
            this.server = server;
        }

    }

    public static final class IcmpPingTask implements Runnable {

        public final TestPort port;

        public final String ipAddress;

        public IcmpPingTask(TestPort port) {
            this.port = port;
            ipAddress = port.server.getHost_ip();
        }

        @Override
        public final void run() {
            double totalTime = 0;
            int replies = 0;
            try {
                for (int i = 0; i < 3; i++) {
                    // 执行 ping 命令
                    ProcessBuilder processBuilder = new ProcessBuilder("ping", "-c", "1", "-W", String.valueOf(1), ipAddress);
                    Process process = processBuilder.start();

                    // 读取 ping 命令的输出（即使超时也继续执行）
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (line.contains("time=")) {
                            // 查找往返时间(ms)并累加
                            int start = line.indexOf("time=");
                            // The value runs up to the next space, so a time at the very end of a
                            // line has no end and is skipped.
                            int end = line.indexOf(" ", start);
                            if (start != -1 && end != -1) {
                                totalTime += Double.parseDouble(line.substring(start + 5, end));
                                replies++;
                            }
                        }
                    }

                    // 等待进程执行完毕（可忽略超时）
                    process.waitFor();
                }
                // 计算平均往返时间: the mean of the replies, rounded up to whole ms so that a reply
                // always gives a positive delay
                int averageTime = replies > 0 ? (int) Math.ceil(totalTime / replies) : -1;
                port.server.setDelay(averageTime);
                AGILog.d("yhd-ping-udp-nginx", "Ping finish host = " + ipAddress + " time = " + averageTime);
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
