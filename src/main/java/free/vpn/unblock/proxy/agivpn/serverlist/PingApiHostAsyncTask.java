/*
 * Pings every API host in batches on a background thread and hands the hosts that answered to the
 * LoadDataHelper passed as callback. doInBackground splits servers into batches of at most 100 and
 * runs one TestApiHostIcmpPing task per host on a fixed pool, waiting up to 10 seconds per batch.
 * Each task writes a delay into its ApiHostEntity. Hosts with a positive delay form the result in
 * their original order, and onPostExecute stores that result on the main thread and has the helper
 * refresh its current host.
 */
package free.vpn.unblock.proxy.agivpn.serverlist;

import android.os.AsyncTask;

import free.vpn.unblock.proxy.agivpn.common.util.AGILog;
import free.vpn.unblock.proxy.agivpn.entity.ApiHostEntity;
import free.vpn.unblock.proxy.agivpn.libagivpn.ACVpnService;
import free.vpn.unblock.proxy.agivpn.link.IPingApiHostRes;
import free.vpn.unblock.proxy.agivpn.link.TestApiHostIcmpPing;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class PingApiHostAsyncTask extends AsyncTask<Void, Void, List<ApiHostEntity>> {
	/**
	 * Must be a LoadDataHelper, because onPostExecute casts it without checking.
	 */
	public final IPingApiHostRes callback;
	/**
	 * Must be set before execute; null or empty gives an empty result, which takes the error path.
	 */
	public List<ApiHostEntity> servers;
	/**
	 * True from onPreExecute until onPostExecute runs.
	 */
	public boolean isRunning = false;

	public PingApiHostAsyncTask(IPingApiHostRes callback) {
		this.callback = callback;
	}

	@Override
	public final void onPreExecute() {
		isRunning = true;
		super.onPreExecute();

	}

	@Override
	public final List<ApiHostEntity> doInBackground(Void... voids) {
		List<ApiHostEntity> validServers = new ArrayList<>();
		List<ApiHostEntity> notValidServers = new ArrayList<>();
		if (servers != null && !servers.isEmpty()) {
			int currentIndex = 0;
			while (currentIndex < servers.size()) {
				// Each batch is the remainder capped at 100, so 250 hosts give the batches 0–100,
				// 100–200 and 200–250.
				int endIndex = Math.min(100, servers.size() - currentIndex);
				int end = currentIndex + endIndex;
				// 初始化对象
				TestApiHostIcmpPing apiWithPing = new TestApiHostIcmpPing();
				apiWithPing.serverList = servers.subList(currentIndex, end);
				// 设置要测试的服务器
				for (ApiHostEntity server : apiWithPing.serverList) {
					AGILog.d("yhd-ping-udp-nginx", "setServer: " + server.toString());
					apiWithPing.testPorts.add(new TestApiHostIcmpPing.TestPort(server));
				}
				// 创建线程池，num个线程
				int threadPoolSize = Runtime.getRuntime().availableProcessors() + 1;
				AGILog.d("yhd-ping-udp-nginx", "icmpTest threadPoolSize:" + threadPoolSize);
				// Uses one thread more than the core count, for example 9 threads on 8 cores, with
				// a new pool for each batch.
				ExecutorService executor = Executors.newFixedThreadPool(threadPoolSize);
				long startTime = System.currentTimeMillis();
				// 执行ICMP Ping测试
				for (TestApiHostIcmpPing.TestPort port : apiWithPing.testPorts) {
					executor.execute(new TestApiHostIcmpPing.IcmpPingTask(port));
				}
				// 关闭线程池并等待所有任务完成
				executor.shutdown();
				try {
					boolean completed = executor.awaitTermination(10, TimeUnit.SECONDS);
					if (completed) {
						AGILog.d("yhd-ping-udp-nginx", "icmpTest 所有 ICMP Ping 任务已完成");
					} else {
						AGILog.w("yhd-ping-udp-nginx", "icmpTest 超过10秒，但未完成所有 ICMP Ping 任务");
						// shutdownNow drops tasks that have not started, so those hosts keep the
						// delay they had before this run.
						AGILog.w("yhd-ping-udp-nginx", "尝试取消未完成的任务，剩余未完成任务数：" + executor.shutdownNow().size());
					}
					long endTime = System.currentTimeMillis();
					AGILog.d("yhd-ping-udp-nginx", "icmpTest 耗时：" + (endTime - startTime) + " size : " + apiWithPing.testPorts.size());
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				synchronized (ACVpnService.sSocketMapLock) {
					ACVpnService.sProtectSockets.remove(apiWithPing);
					ACVpnService.sProtectDatagramSockets.remove(apiWithPing);
				}
				currentIndex = end;
			}
			//获取有效的服务器列表
			for (ApiHostEntity server : servers) {
				// Only a positive delay means a reply was measured; 0 or -1 leaves the host out of
				// the result.
				if (server.getDelay() > 0) {
					validServers.add(server);
				} else if (server.getLoad() > 0) {
					notValidServers.add(server);
				}
			}
		}
		return validServers;
	}

	@Override
	public final void onPostExecute(List<ApiHostEntity> selectedHosts) {
		isRunning = false;
		// An empty result clears the helper's valid hosts and leaves lastPingTime unchanged.
		if (selectedHosts.isEmpty()) {
			LoadDataHelper helper = (LoadDataHelper) callback;
			AGILog.d("yhd", "api host onPingError");
			helper.validApiHostEntities.clear();
			helper.refreshCurrentApiHostEntity();
			helper.registerOrStatus();
		} else {
			LoadDataHelper helper = (LoadDataHelper) callback;
			AGILog.d("yhd", "api host onPingSuccess");
			helper.lastPingTime = System.currentTimeMillis();
			if (!selectedHosts.isEmpty()) {
				helper.validApiHostEntities = selectedHosts;
			}
			helper.refreshCurrentApiHostEntity();
			helper.registerOrStatus();
		}
	}
}
