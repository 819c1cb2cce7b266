/*
 * Starts and stops VPN connections, either through ACVpnService (protocol 8) or through the
 * OpenVPN library (other protocols), and relays their state to one VpnListener on the main thread.
 * startVpnService stores the requested protocol in currentProtocol, and ConnectReceiver uses that
 * value to pick which kind of broadcast it acts on. On connection success, preConnectedRunable
 * polls the listener until it returns no delay and then posts onConnected. On disconnection,
 * onDisconnected is posted and, 10 s later, any service still running but not connected is
 * stopped. Byte-count updates and broadcasts without a status drive executeTimerTask, which sends
 * a timer broadcast at growing intervals while connected.
 */
package free.vpn.unblock.proxy.agivpn.libagivpn;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import de.blinkt.openvpn.OpenVpnApi;
import de.blinkt.openvpn.core.OpenVPNService;

import free.vpn.unblock.proxy.agivpn.common.util.AGILog;
import free.vpn.unblock.proxy.agivpn.libagivpn.model.IpsecInfoHolder;
import free.vpn.unblock.proxy.agivpn.libagivpn.model.SSRNodeInfoHolder;
import free.vpn.unblock.proxy.agivpn.libagivpn.model.ServerItem;
import free.vpn.unblock.proxy.agivpn.libagivpn.model.VpnStatus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * vpn连接管理工具类
 */
public final class VpnAgent implements VpnStatus.ByteCountListener, VpnRevokeListener {

    /**
     * Created lazily by getInstance with double-checked locking; volatile so other threads see a
     * fully built instance.
     */
    @SuppressLint("StaticFieldLeak")
    public static volatile VpnAgent sInstance = null;
    /**
     * Each Runnable reads this field when it runs, not when it is posted, so clearing it silences
     * tasks that are already queued.
     */
    public VpnListener mVpnListener;
    /**
     * 待连接的服务器item
     */
    public ServerItem mSelectedServer;
    /**
     * The application context, taken in the constructor, so the static instance does not hold on
     * to the caller's context.
     */
    public final Context mContext;
    /**
     * 用于广播监听
     */
    public ConnectReceiver mConnectReceiver;
    /**
     * A main-looper handler: every listener callback is posted here, so callbacks run on the UI
     * thread in the order they were posted.
     */
    public final Handler mHandler;
    /**
     * Time of the last CONNECTED state or the last timer broadcast; 0 means no timer is running,
     * and executeTimerTask then does nothing.
     */
    public long mTimeStampSendBroadcast = 0;
    /**
     * Exponent for the timer interval, capped at 2 and reset to 0 on every CONNECTED state.
     */
    public int mTimerTaskCount = 0;
    /**
     * Cached config template; an empty result from a failed read is read again on the next start,
     * because the emptiness check repeats each time.
     */
    public String openVpnConfig = null;

    /**
     * 记录当前向vpnservice请求的是哪个协议
     */
    public int currentProtocol;

    /**
     * These small Runnables read mSelectedServer when they run, so the listener sees the server
     * selected at that moment.
     */
    public final class DisconnectedRunnable implements Runnable {

        @Override
        public void run() {
            if (mVpnListener != null) {
                mVpnListener.onDisconnected(mSelectedServer);
            }
        }

    }

    public final class ConnectingRunnable implements Runnable {

        @Override
        public void run() {
            if (mVpnListener != null) {
                mVpnListener.onConnecting(mSelectedServer);
            }
        }

    }

    public final class ErrorRunnable implements Runnable {
        public ErrorRunnable(int errorType) {
        }

        @Override
        public void run() {
            if (mVpnListener != null) {
                mVpnListener.onError();
            }
        }
    }

    public final class AuthRunnable implements Runnable {

        @Override
        public void run() {
            // prepare returns null when VPN permission is already granted, so onAuth is called
            // only when the user must still consent.
            Intent intent = VpnService.prepare(mContext);
            if (intent != null && mVpnListener != null) {
                mVpnListener.onAuth(intent);
            }
        }

    }

    // 由监听器返回需要等待的时间，等待结束后再通知已连接
    public final Runnable preConnectedRunable = new Runnable() {
        @Override
        public void run() {
            // The runnable reposts itself while the listener returns a positive delay; for
            // example, a return of 500 polls again after 500 ms. With no listener, the delay stays
            // 0 and onConnected is posted at once.
            long delay = 0;
            if (mVpnListener != null) {
                delay = mVpnListener.onPreConnected(mSelectedServer);
            }
            if (delay <= 0) {
                mHandler.post(new ConnectedRunnable());
            } else {
                mHandler.postDelayed(this, delay);
            }
        }
    };

    public final class ConnectedRunnable implements Runnable {

        @Override
        public void run() {
            if (mVpnListener != null) {
                mVpnListener.onConnected(mSelectedServer);
            }
        }

    }

    public final class ConnectedStatRunnable implements Runnable {

        @Override
        public void run() {
            if (mVpnListener != null) {
                mVpnListener.onConnectedStat(mSelectedServer);
            }
        }

    }

    /**
     * Posted by disconnectedImpl 10 s after a disconnect; it stops only the services that are not
     * connected at the moment it runs.
     */
    public final Runnable shutdownServiceRunnable = new Runnable() {
        @Override
        public void run() {
            // 服务仍在运行但未连接时停止它
            if (ACVpnService.sInstance != null || OpenVPNService.sInstance != null) {
                boolean acConnected;
                synchronized (ACVpnService.class) {
                    // Read under the ACVpnService class lock, the same lock that isConnected and
                    // disconnect use.
                    acConnected = ACVpnService.sInstance != null && ACVpnService.sConnected;
                }
                // Each service is checked separately, so a connected ACVpnService is kept while an
                // unconnected OpenVPNService is stopped, and the other way round.
                if (!acConnected) {
                    mContext.stopService(new Intent(mContext, ACVpnService.class));
                }
                if (!"CONNECTED".equals(OpenVPNService.state)) {
                    mContext.stopService(new Intent(mContext, OpenVPNService.class));
                }
            }
        }
    };

    public final class ConnectReceiver extends BroadcastReceiver {

        /**
         * Set to 8 on connect and to 2 on the no-process state; 0 makes disconnectedImpl return at
         * once, so a disconnect broadcast that comes before either state is dropped.
         */
        public int connStatus = 0;

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            // String states are handled only while currentProtocol is 1 or 2; a broadcast with no
            // openVpnState extra is treated as a flow report.
            if ("connectionState".equals(action) && (currentProtocol == 2 || currentProtocol == 1)) {
                String currentStatus = intent.getStringExtra("openVpnState");
                if (!TextUtils.isEmpty(currentStatus)) {
                    AGILog.d("yhd_openVpn", "receiver openVpnState : " + currentStatus);
                    if ("CONNECTED".equals(currentStatus)) {
                        mTimeStampSendBroadcast = System.currentTimeMillis();
                        mTimerTaskCount = 0;
                    } else {
                        mTimeStampSendBroadcast = 0;
                    }
                    if ("NONETWORK".equals(currentStatus) || "DISCONNECTED".equals(currentStatus)) {
                        AGILog.d("vpnLink", "onReceive currentStatus = %s", currentStatus);
                        // If either service still reports connected, the disconnect state is
                        // ignored.
                        if (!VpnAgent.isConnected()) {
                            disconnectedImpl();
                        }
                    } else if ("CONNECTED".equals(currentStatus)) {
                        connectSucImpl();
                    } else if ("NOPROCESS".equals(currentStatus)) {
                        connStatus = 2;
                        System.currentTimeMillis();
                    }
                } else {
                    // A broadcast without a state still advances the timer and reports allByteIn,
                    // which is 0 when the extra is missing.
                    executeTimerTask();
                    if (mVpnListener != null) {
                        long downloadedFlow = intent.getLongExtra("allByteIn", 0L);
                        mVpnListener.onFlowReport(downloadedFlow);
                    }
                }
            } else if (VpnHelper.getAction(mContext, "openvpn_broadcast_status").equals(action) && (currentProtocol == 8)) {
                int currentState = intent.getIntExtra("status", 0);
                AGILog.d("yhd_openVpn", "receiver currentState : " + currentState);
                if (currentState == 8) {
                    mTimeStampSendBroadcast = System.currentTimeMillis();
                    mTimerTaskCount = 0;
                } else {
                    mTimeStampSendBroadcast = 0;
                }
                if (currentState == 0 || currentState == 11) {
                    AGILog.d("vpnLink", "onReceive currentStatus = %d", currentState);
                    if (!VpnAgent.isConnected()) {
                        disconnectedImpl();
                    }
                } else if (currentState == 8) {
                    connectSucImpl();
                } else if (currentState == 2) {
                    connStatus = 2;
                    System.currentTimeMillis();
                }
            }
        }

        /**
         * preConnectedRunable is removed before it is posted, so a delayed poll still pending from
         * an earlier success is not doubled. onConnectedStat, queued right after it, runs before
         * the onConnected that the poll posts.
         */
        public final void connectSucImpl() {
            if (connStatus != 8) {
                connStatus = 8;
            }
            mHandler.removeCallbacks(preConnectedRunable);
            mHandler.post(preConnectedRunable);
            mHandler.post(new ConnectedStatRunnable());
        }

        public final void disconnectedImpl() {
            if (connStatus == 0) {
                // 可能被多次调用，只处理一次
                AGILog.d("vpnLink", "disconnectedImpl  multi call return");
                return;
            }
            AGILog.d("vpnLink", "disconnectedImpl");

            // A reconnect is offered only when connStatus is not 8, that is, after the no-process
            // state. If the listener accepts, connStatus becomes 0 and no onDisconnected is
            // posted.
            boolean reconnecting = false;
            if (connStatus != 8 && mVpnListener != null) {
                reconnecting = mVpnListener.onReconnect(mSelectedServer);
            }
            if (connStatus != 0 && !reconnecting) {
                connStatus = 0;
                mHandler.post(new DisconnectedRunnable());
                // 延迟停止未连接的服务
                mHandler.removeCallbacks(shutdownServiceRunnable);
                // Removing the runnable first keeps one pending stop, timed from the latest
                // disconnect.
                mHandler.postDelayed(shutdownServiceRunnable, 10000);
            } else if (reconnecting) {
                connStatus = 0;
            }
        }

    }

    /**
     * The IntentFilter built here is not registered in this constructor; ConnectReceiver needs
     * registering elsewhere to get events.
     */
    public VpnAgent(Context context) {
        mContext = context.getApplicationContext();
        mHandler = new Handler(Looper.getMainLooper());
        final IntentFilter filter = new IntentFilter();
        filter.addAction(VpnHelper.getAction(mContext, "openvpn_activate"));
        filter.addAction(VpnHelper.getAction(mContext, "replace_valid_server"));
        // Registration makes VpnStatus call updateByteCount, which drives the timer and flow
        // reports for the library path.
        VpnStatus.addByteCountListener(this);

    }

    /**
     * Only the first caller's context is used; contexts passed later are ignored.
     */
    public static VpnAgent getInstance(Context context) {
        if (sInstance == null) {
            synchronized (VpnAgent.class) {
                if (sInstance == null) {
                    sInstance = new VpnAgent(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * 当前vpn是否已连接
     */
    public static boolean isConnected() {
        boolean acConnected;
        synchronized (ACVpnService.class) {
            acConnected = ACVpnService.sInstance != null && ACVpnService.sConnected;
        }
        // Either ACVpnService connected (read under its class lock) or the OpenVPN state string
        // equal to "CONNECTED" counts as connected.
        return acConnected || "CONNECTED".equals(OpenVPNService.state);
    }

    public final void disconnect(boolean needShowDisconnectedNotification) {
        isConnected();
        // Cancels a pending pre-connect poll so onConnected cannot fire after this disconnect.
        mHandler.removeCallbacks(preConnectedRunable);
        final boolean blockNotification = !needShowDisconnectedNotification;
        synchronized (ACVpnService.class) {
            if (ACVpnService.sInstance != null) {
                // Set before close so the service can see, while closing, whether to show its
                // disconnected notification.
                ACVpnService.sInstance.blockDisconnectedStatusNotification = blockNotification;
                try {
                    // Both back ends are stopped whichever one is active; failures from close or
                    // from the notification calls are swallowed so stopOpenVpn still runs.
                    ACVpnService.sInstance.close();
                    // 当断开成功关闭通知
                    if (!blockNotification) {
                        ACVpnService.sInstance.mDisplayNotification = false;
                        ACVpnService service = ACVpnService.sInstance;
                        NotificationManager notificationManager =
                                (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
                        if (notificationManager != null) {
                            service.stopForeground(true);
                            notificationManager.cancel(1623130911);
                        }
                    }
                } catch (Throwable e) {
                }
            }
        }
        OpenVPNService.stopOpenVpn();
        // The fixed-id notification is cancelled again through the agent's own context when a
        // disconnected notification is wanted.
        if (needShowDisconnectedNotification) {
            NotificationManager notificationManager =
                    (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                try {
                    if (mContext instanceof Service) {
                        ((Service) mContext).stopForeground(true);
                    }
                    notificationManager.cancel(1623130911);
                } catch (Throwable e) {
                }
            }
        }
    }

    public final void executeTimerTask() {
        final boolean isConnected = isConnected();
        // Runs only while connected and after a CONNECTED state has set the timestamp.
        if (isConnected && mTimeStampSendBroadcast != 0) {
            long diffTime = System.currentTimeMillis() - mTimeStampSendBroadcast;
            // Interval = 30000 ms × 2^count. Count 0 gives 30 s, 1 gives 60 s, 2 gives 120 s, and
            // it stays there: connected at t=0, broadcasts go out near 30 s, 90 s, 210 s, then
            // every 120 s, checked only when an update arrives.
            long maxTime = (long) (30 * 1000 * Math.pow(2, mTimerTaskCount));
            if (diffTime > maxTime) {
                if (mTimerTaskCount < 2) {
                    mTimerTaskCount++;
                }
                Intent intent = new Intent(VpnHelper.getAction(mContext, "agi_timer_task"));
                mContext.sendBroadcast(intent);
                // The next interval is measured from this send, not from the connect time.
                mTimeStampSendBroadcast = System.currentTimeMillis();
            }
        }
    }

    public final String initOpenVpnConf() {
        // The first line of the asset is skipped, and every kept line ends with "\n". An
        // IOException gives "". The asset stream and its reader are closed either way.
        try (InputStream inputStream = mContext.getAssets().open("openvpn_v_0724.conf");
             BufferedReader bufReader = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            StringBuilder result = new StringBuilder();
            bufReader.readLine();// 跳过第一行
            while ((line = bufReader.readLine()) != null) {
                result.append(line).append("\n");
            }
            bufReader.readLine();
            return result.toString();
        } catch (IOException e) {
            return "";
        }
    }

    public final boolean startVpnService(int protocolType) {
        // mSelectedServer must be set before this call; it is read here, outside the try, so a
        // null server throws to the caller.
        AGILog.d("yhd_openVpn", "startVpnService protocol = " + protocolType + " country : " + mSelectedServer.country + " host : " + mSelectedServer.host);
        final Context context = mContext;
        try {
            if (8 == protocolType) {
                final Intent intent = new Intent(context, ACVpnService.class);
                intent.putExtra("EXTRA_KEY_SERVER_ADDRESS", mSelectedServer.host);
                // Type "1" selects protocol_ipsec and any other value, null included, selects
                // protocol_ov; type "2" parses SSR node info, "1" parses IPsec info, and other
                // types parse nothing.
                intent.putExtra("protocol_type", mSelectedServer.type != null && mSelectedServer.type.equals("1") ? "protocol_ipsec" : "protocol_ov");
                if (mSelectedServer.type != null && mSelectedServer.type.equals("2")) {
                    SSRNodeInfoHolder.parseFromVpnServer(mSelectedServer);
                } else if (mSelectedServer.type != null && mSelectedServer.type.equals("1")) {
                    IpsecInfoHolder.parseFromVpnServer(mSelectedServer);
                }
                // From Android O the service is started in the foreground, and the extra tells the
                // service it was started that way.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent.putExtra("foreground_service", true);
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }
            } else {
                if (TextUtils.isEmpty(openVpnConfig)) {
                    openVpnConfig = initOpenVpnConf();
                }
                String portUdpOrTcp = "";
                String remote_proto_type = "";
                String remote = "remote ";
                String space = " ";
                String nextLine = "\n";
                String udp = "udp", tcp = "tcp", ikev2 = "ikev2";
                // Protocol 1 gives udp and 2 gives tcp; any other value gives ikev2. The port
                // always comes from getPort with the same protocol.
                if (1 == protocolType) {
                    portUdpOrTcp = String.valueOf(mSelectedServer.getPort(protocolType));
                    remote_proto_type = udp;
                } else if (2 == protocolType) {
                    portUdpOrTcp = String.valueOf(mSelectedServer.getPort(protocolType));
                    remote_proto_type = tcp;
                } else {
                    portUdpOrTcp = String.valueOf(mSelectedServer.getPort(protocolType));
                    remote_proto_type = ikev2;
                }
                // For host example.host, port 1194 and protocol 1, this gives "remote example.host
                // 1194 udp\n" followed by the template.
                String userConfig = remote + mSelectedServer.host + space + portUdpOrTcp + space + remote_proto_type + nextLine + openVpnConfig;
                OpenVpnApi.startVpn(context, userConfig, mSelectedServer.country, mSelectedServer.account, mSelectedServer.password);
            }
            // Set only after a successful start; until then, the receiver filters broadcasts by
            // the previous protocol.
            currentProtocol = protocolType;
            return true;
        } catch (RemoteException e) {
        } catch (Throwable tr) {
            // IllegalStateException goes to the caller.
            if (tr instanceof IllegalStateException) {
                throw tr;
            }
        }
        // Any other failure, such as an IndexOutOfBoundsException from a missing port, posts
        // onError after 1 s and returns false.
        mHandler.postDelayed(new ErrorRunnable(3), 1000);
        return false;
    }

    @Override
    public final void vpnRevoke() {
        // no op
    }

    @Override
    public final void updateByteCount(long ttlIn, long diffIn, long ttlOut, long diffOut) {
        // Called by VpnStatus; it reports the total bytes in, ttlIn, just as the broadcast path
        // reports allByteIn.
        executeTimerTask();

        if (mVpnListener != null) {
            mVpnListener.onFlowReport(ttlIn);
        }
    }

}
