/*
 * Pings every host of a list of ServerItemGroups in the background and reports the reachable ones
 * to the VpnLinkManager passed as callback. doInBackground first fills UrlGenerator.sProxyList
 * through a DNS lookup when that list is empty. It then pings the groups in batches of about 100
 * hosts on a fixed pool, waiting up to 10 seconds per batch. Each group then keeps only hosts with
 * a positive delay, and a flat sorted list of all such hosts is built. On the main thread,
 * onPostExecute stores both lists, picks a server, notifies listeners and resumes any pending
 * connect.
 */
package free.vpn.unblock.proxy.agivpn.serverlist;

import android.os.AsyncTask;
import android.util.Log;

import free.vpn.unblock.proxy.agivpn.common.util.AGILog;
import free.vpn.unblock.proxy.agivpn.http.HttpUtils;
import free.vpn.unblock.proxy.agivpn.libagivpn.ACVpnService;
import free.vpn.unblock.proxy.agivpn.libagivpn.UrlGenerator;
import free.vpn.unblock.proxy.agivpn.libagivpn.model.PingServerItemResult;
import free.vpn.unblock.proxy.agivpn.libagivpn.model.ServerItem;
import free.vpn.unblock.proxy.agivpn.libagivpn.model.ServerItemGroup;
import free.vpn.unblock.proxy.agivpn.link.ILinkStateNotify;
import free.vpn.unblock.proxy.agivpn.link.IPingServerListRes;
import free.vpn.unblock.proxy.agivpn.link.TestServerItemGroupIcmpPing;
import free.vpn.unblock.proxy.agivpn.link.VpnLinkManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class PingServerItemAsyncTask extends AsyncTask<Void, Void, PingServerItemResult> {
	/**
	 * Cast to VpnLinkManager in onPostExecute, so any other implementation fails there.
	 */
	public final IPingServerListRes callback;
	/**
	 * Must be set before execute; each element is cast to ServerItemGroup.
	 */
	public ArrayList serverItemGroups;
	public boolean isRunning = false;

	public PingServerItemAsyncTask(IPingServerListRes callback) {
		this.callback = callback;
	}

	@Override
	public final void onPreExecute() {
		isRunning = true;
		super.onPreExecute();
	}

	@Override
	public final PingServerItemResult doInBackground(Void... voids) {

		// The lookup runs only while the list is empty. An UnknownHostException leaves it empty,
		// and pinging still goes ahead.
		if (UrlGenerator.sProxyList.isEmpty()) {
			try {
				AGILog.d("dnsParse", "dns1 = " + System.currentTimeMillis());
				List<InetAddress> dnsList = HttpUtils.getInstance().dns().lookup("api.proxy-host.example");
				for (int i = 0; i < dnsList.size(); i++) {
					Log.d("dnsParse", "dns = " + dnsList.get(i).getHostAddress());
					UrlGenerator.sProxyList.add(dnsList.get(i).getHostAddress());
				}
				AGILog.d("dnsParse", "dns2 = " + System.currentTimeMillis());
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		}

		PingServerItemResult result = new PingServerItemResult();
		ArrayList<ServerItemGroup> validServerItemGroups = new ArrayList<>();
		ArrayList<ServerItem> sortedValidServerList = new ArrayList<>();
		if (serverItemGroups != null && !serverItemGroups.isEmpty()) {
			int currentIndex = 0;
			while (currentIndex < serverItemGroups.size()) {
				// The end defaults to the list size, which is used when the remaining groups hold
				// 100 hosts or fewer.
				int endIndex = serverItemGroups.size();
				int currentIps = 0;
				// 每批最多约100个IP，但每批至少包含一个分组
				for (int i = currentIndex; i < serverItemGroups.size(); i++) {
					ServerItemGroup serverItem = (ServerItemGroup) serverItemGroups.get(i);
					currentIps += serverItem.hosts.size();
					// For groups of 60, 30 and 20 hosts from index 0, the sum reaches 110 at i =
					// 2, so endIndex is 2 and the batch holds the first two groups (90 hosts). The
					// i > currentIndex check always keeps the first group, even one with 150
					// hosts.
					if (currentIps > 100 && i > currentIndex) {
						endIndex = i;
						break;
					}
				}
				// 初始化对象
				AGILog.d("yhd", "getSubEndIndex end : " + endIndex);
				int end = endIndex;
				TestServerItemGroupIcmpPing apiWithPing = new TestServerItemGroupIcmpPing();
				// subList is a view, so the ServerItem objects pinged here are the same ones
				// filtered after the loop.
				apiWithPing.serverList = serverItemGroups.subList(currentIndex, end);
				for (ServerItemGroup server : apiWithPing.serverList) {
					for (ServerItem host : server.hosts) {
						apiWithPing.testPorts.add(new TestServerItemGroupIcmpPing.TestPort(host));
					}
				}
				// 创建线程池，num个线程
				int threadPoolSize = Runtime.getRuntime().availableProcessors() + 1;
				AGILog.d("yhd-ping-udp-nginx", "icmpTest threadPoolSize:" + threadPoolSize);
				ExecutorService executor = Executors.newFixedThreadPool(threadPoolSize);
				long startTime = System.currentTimeMillis();
				// 执行ICMP Ping测试
				for (TestServerItemGroupIcmpPing.TestPort port : apiWithPing.testPorts) {
					executor.execute(new TestServerItemGroupIcmpPing.IcmpPingTask(port));
				}
				// 关闭线程池并等待所有任务完成
				executor.shutdown();
				try {
					boolean completed = executor.awaitTermination(10, TimeUnit.SECONDS);
					if (completed) {
						AGILog.d("yhd-ping-udp-nginx", "icmpTest 所有 ICMP Ping 任务已完成");
					} else {
						AGILog.w("yhd-ping-udp-nginx", "icmpTest 超过10秒，但未完成所有 ICMP Ping 任务");
						// Queued tasks dropped here never run, so those hosts keep their previous
						// delay.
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
			for (ServerItemGroup serverItemGroup : (ArrayList<ServerItemGroup>) serverItemGroups) {
				//排序后放入列表中
				List<ServerItem> sortedHosts = serverItemGroup.hosts;
				// Sorted in place by ServerItem's own ordering, which reorders the caller's host
				// list even for a group dropped below.
				Collections.sort(sortedHosts);
				// Only a host that answered the ping (a positive delay) is valid; a group with no
				// such host is left out.
				ArrayList<ServerItem> newSortedHosts = new ArrayList<>();
				for (ServerItem host : sortedHosts) {
					if (host.delay > 0) {
						newSortedHosts.add(host);
					}
				}
				sortedValidServerList.addAll(newSortedHosts);
				// A group with no valid host keeps its full sorted list but is left out of the
				// result.
				if (!newSortedHosts.isEmpty()) {
					serverItemGroup.hosts = newSortedHosts;
					validServerItemGroups.add(serverItemGroup);
				}
			}
			// Sorted again across all groups, so this order can differ from the group-by-group
			// order.
			Collections.sort(sortedValidServerList);
			result.sortedServerItems = sortedValidServerList;
			result.serverItemGroups = validServerItemGroups;
		}
		return result;
	}

	@Override
	public final void onPostExecute(PingServerItemResult result) {
		isRunning = false;
		// On an empty result, any pending connect is cancelled and listeners are still told
		// onServerPrepared.
		if (result.serverItemGroups.isEmpty()) {
			VpnLinkManager manager = (VpnLinkManager) callback;
			AGILog.d("yhd_vpnLink", "ping onPingError");
			manager.mServerState = 4;
			manager.mPendingConnect = false;
			Object[] listeners = manager.collectVpnListeners();
			if (listeners != null) {
				for (Object listener : listeners) {
					((ILinkStateNotify) listener).onServerPrepared();
				}
			}
		} else {
			VpnLinkManager manager = (VpnLinkManager) callback;
			VpnLinkManager.lastPingTime = System.currentTimeMillis();
			AGILog.d("yhd_vpnLink", "ping onPingSuccess");
			if (!result.serverItemGroups.isEmpty()) {
				manager.mValidServers = result.serverItemGroups;
				manager.sortedValidServers = result.sortedServerItems;
				// A manual selection is kept unless mAutoMode is on or nothing has been selected
				// yet.
				if (manager.mAutoMode || manager.selectedServer == null) {
					manager.selectedServer = manager.getBestServerItem();
				}
				manager.mServerState = 3;
			}
			// Listeners are told only after the lists and selectedServer are updated, so they see
			// the new values.
			Object[] listeners = manager.collectVpnListeners();
			if (listeners != null) {
				for (Object listener : listeners) {
					((ILinkStateNotify) listener).onServerPrepared();
				}
			}
			// A connect requested during the ping starts only after every listener has been
			// notified.
			if (manager.mPendingConnect) {
				manager.connectImpl(false);
			}
		}
	}
}
