/*
 * Runs the device VPN service and picks one of two tunnel backends for each start request. The
 * IPsec path builds a CharonVpnService through a proxy constructor and hands it the next server,
 * while the "protocol_ov" path loads an SSRVpnService by class name and starts it only when the
 * free node has a password. Backends report back through onStatus, which updates the shared
 * connected flag, refreshes the notification and sends a status broadcast. onCreate registers the
 * service as the static instance and as a byte-count listener, onDestroy undoes both, and
 * updateByteCount keeps the foreground notification's traffic text current.
 */
package free.vpn.unblock.proxy.agivpn.libagivpn;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.Formatter;

import co.mellevel.lib.strongswan.CharonVpnServiceProxy;

import free.vpn.unblock.proxy.agivpn.common.BaseApp;
import free.vpn.unblock.proxy.agivpn.libagivpn.model.IpsecInfoHolder;
import free.vpn.unblock.proxy.agivpn.libagivpn.model.SSRNodeInfoHolder;
import free.vpn.unblock.proxy.agivpn.libagivpn.model.VpnServer;
import free.vpn.unblock.proxy.agivpn.libagivpn.model.VpnStatus;
import free.vpn.unblock.proxy.agivpn.libagivpn.ssr.SSRVpnService;
import free.vpn.unblock.proxy.agivpn.libagivpn.strongswan.CharonVpnService;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;

public class ACVpnService extends VpnService implements VpnStatus.ByteCountListener {

    public static final HashMap sProtectSockets = new HashMap<>();
    public static final HashMap sProtectDatagramSockets = new HashMap<>();
    /**
     * Becomes true only for status 8 from a protocol other than ov, or for status 12; close() and
     * every other status clear it.
     */
    public static volatile boolean sConnected = false;
    public static final Object sSocketMapLock = new Object();
    /**
     * Set in onCreate and cleared in onDestroy; volatile so other threads read the latest value.
     */
    public static volatile ACVpnService sInstance;
    public NetworkBroadcastReceiver mNetworkBroadcastReceiver;
    public CharonVpnService mCharonVpnService;
    public volatile SSRVpnService mSSRService;
    /**
     * While true, status changes and revokes refresh the notification; it is set once a backend
     * has been started.
     */
    public volatile boolean mDisplayNotification;
    /**
     * Set true before each backend start, and false on revoke and on destroy.
     */
    public volatile boolean blockDisconnectedStatusNotification = true;
    public final ArrayList<VpnRevokeListener> vpnRevokeListeners = new ArrayList<>();
    /**
     * Overwritten by the "protocol_type" extra on each start, so it becomes null if that extra is
     * absent.
     */
    public String mProtocol = "protocol_ipsec";

    /**
     * Synchronized on the class so writes from create and destroy happen one at a time.
     */
    public static synchronized void setInstance(ACVpnService vpnService) {
        sInstance = vpnService;
    }

    /**
     * Clears the connected flag and, under this object's lock, gives the IPsec backend a null
     * server if one exists; the SSR backend is left alone here.
     */
    public void close() {
        sConnected = false;
        synchronized (this) {
            if (mCharonVpnService != null) {
                mCharonVpnService.setNextServer(null);
            }
        }
    }

    /**
     * Returns a VpnService.Builder whose session name is the app's label resource; if that lookup
     * throws, the error is printed and the session keeps its initial label.
     */
    public Builder getVpnServiceBuilder() {
        Builder builder = new Builder();
        Context app = BaseApp.Companion.getInstance();
        String label = "";
        try {
            ApplicationInfo applicationInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).applicationInfo;
            int stringId = applicationInfo.labelRes;
            label = app.getResources().getString(stringId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        builder.setSession(label);
        builder.setConfigureIntent(null);
        return builder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        VpnStatus.addByteCountListener(this);
        setInstance(this);
        LocalBinder mLocalBinder = new LocalBinder();
        Handler mHandler = new Handler();
        mNetworkBroadcastReceiver = new NetworkBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkBroadcastReceiver, intentFilter);
    }


    @Override
    public void onDestroy() {
        if (mNetworkBroadcastReceiver != null) {
            try {
                unregisterReceiver(mNetworkBroadcastReceiver);
            } catch (Throwable ignored) {
            }
            mNetworkBroadcastReceiver = null;
        }
        synchronized (VpnStatus.class) {
            VpnStatus.byteCountListener.remove(this);
        }
        blockDisconnectedStatusNotification = false;
        close();
        if (mSSRService != null) {
            mSSRService.onDestroy();
        }
        setInstance(null);
        vpnRevokeListeners.clear();
        super.onDestroy();
    }

    /**
     * Broadcasts status 11 with the error text on the package-scoped status action; it leaves
     * sConnected and the notification unchanged.
     */
    public void onError(String msg) {
        Intent intent = new Intent(VpnHelper.getAction(this, "openvpn_broadcast_status"));
        intent.putExtra("status", 11);
        intent.putExtra("error", msg);
        sendBroadcast(intent);
    }

    @Override
    public void onRevoke() {
        for (VpnRevokeListener l : vpnRevokeListeners) {
            l.vpnRevoke();
        }
        blockDisconnectedStatusNotification = false;
        close();
        if (mDisplayNotification) {
            if (VpnNotificationHelper.instance == null) {
                VpnNotificationHelper.instance = new VpnNotificationHelper();
            }
            VpnNotificationHelper.instance.showNotification(0, getApplicationContext());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        mProtocol = intent.getStringExtra("protocol_type");
        intent.getBooleanExtra("foreground_service", false);

        if (TextUtils.equals(mProtocol, "protocol_ipsec")) {
            try {
                if (mCharonVpnService == null) {
                    // Built by reflection through a constructor that takes this service; any
                    // failure, including a missing constructor, goes to the catch below.
                    Class<?> clazz = CharonVpnServiceProxy.class;
                    Constructor<?> constructor = clazz.getConstructor(ACVpnService.class);
                    Object instance = constructor.newInstance(this);
                    // If the proxy is not a CharonVpnService the field stays null, and the next
                    // check reports status 0.
                    if (instance instanceof CharonVpnService) {
                        mCharonVpnService = (CharonVpnService) instance;
                    }
                }
                if (mCharonVpnService == null) {
                    onStatus(0, "protocol_ipsec");
                    return START_NOT_STICKY;
                }
            } catch (Throwable error) {
                onStatus(0, "protocol_ipsec");
                return START_NOT_STICKY;
            }
            blockDisconnectedStatusNotification = true;
            String server = intent.getStringExtra("EXTRA_KEY_SERVER_ADDRESS");

            // Writes the requested address into the object held by IpsecInfoHolder.ipsecInfo, so
            // that shared object itself now carries the new host.
            VpnServer vpnServer = IpsecInfoHolder.ipsecInfo;
            vpnServer.host = server;
            // Set before the backend starts, so its first status already shows the notification.
            mDisplayNotification = true;
            // Handing over the server starts the IPsec connection; close() and status 0 undo it by
            // passing null.
            mCharonVpnService.setNextServer(vpnServer);
            return START_STICKY_COMPATIBILITY;
        }

        if (TextUtils.equals(mProtocol, "protocol_ov")) {
            try {
                if (mSSRService == null) {
                    // Loaded by name at run time; if the class is absent, the resulting
                    // ClassNotFoundException is caught below and reported as status 0.
                    Class<?> clazz = Class.forName("com.github.shadowsocks.bg.SSRVpnServiceProxy");
                    Constructor<?> constructor = clazz.getConstructor();
                    Object instance = constructor.newInstance();
                    if (instance instanceof SSRVpnService) {
                        mSSRService = (SSRVpnService) instance;
                    }
                }
                if (mSSRService == null) {
                    onStatus(0, "protocol_ov");
                    return START_NOT_STICKY;
                }
            } catch (Throwable error) {
                onStatus(0, "protocol_ov");
                return START_NOT_STICKY;
            }
            // init2 runs on every ov start, including when an existing backend is reused.
            mSSRService.init2();
            blockDisconnectedStatusNotification = true;

            // The backend starts only when the free node has a password; its return value becomes
            // this call's result, and notifications are enabled only after the start.
            if (!TextUtils.isEmpty(SSRNodeInfoHolder.ssrNodeInfoFree.password)) {
                int startResult = mSSRService.onStartCommand();
                mDisplayNotification = true;
                return startResult;
            }
        }
        return START_STICKY_COMPATIBILITY;
    }

    /**
     * For codes other than 12 and 13, status 8 from the ov protocol is ignored; otherwise the
     * notification is refreshed if enabled, sConnected becomes code == 8, and the code is
     * broadcast. Codes 12 and 13 follow the same steps, with 12 as the connected code and an added
     * protocol_type extra. Example: onStatus(8, "protocol_ipsec") sets sConnected to true, while
     * onStatus(13, any) sets it to false.
     */
    public void onStatus(int event_code, String protocol) {
        if (event_code != 13 && event_code != 12) {
            if (event_code == 8 && TextUtils.equals(protocol, "protocol_ov")) {
                return;
            }

            if (event_code == 8) {
                System.currentTimeMillis();
                System.currentTimeMillis();
            }

            if (mDisplayNotification) {
                if (VpnNotificationHelper.instance == null) {
                    VpnNotificationHelper.instance = new VpnNotificationHelper();
                }
                VpnNotificationHelper.instance.showNotification(event_code, this);
            }

            sConnected = event_code == 8;
            Intent intent = new Intent(VpnHelper.getAction(this, "openvpn_broadcast_status"));
            intent.putExtra("status", event_code);
            sendBroadcast(intent);

            // Status 0 also gives the IPsec backend a null server, the same step close() takes.
            if (event_code == 0) {
                if (mCharonVpnService != null) {
                    mCharonVpnService.setNextServer(null);
                }
            }
            return;
        }

        // statuses 12 and 13 are broadcast as protocol_ov
        if (event_code == 12) {
            System.currentTimeMillis();
            System.currentTimeMillis();
        }

        if (mDisplayNotification) {
            if (VpnNotificationHelper.instance == null) {
                VpnNotificationHelper.instance = new VpnNotificationHelper();
            }
            VpnNotificationHelper.instance.showNotification(event_code, this);
        }

        sConnected = event_code == 12;
        Intent intent = new Intent(VpnHelper.getAction(this, "openvpn_broadcast_status"));
        intent.putExtra("status", event_code);
        intent.putExtra("protocol_type", "protocol_ov");
        sendBroadcast(intent);
    }

    @Override
    public boolean protect(int socket) {
        return super.protect(socket);
    }

    @Override
    public void updateByteCount(long in, long out, long diffIn, long diffOut) {
        if (VpnNotificationHelper.instance == null) {
            VpnNotificationHelper.instance = new VpnNotificationHelper();
        }
        VpnNotificationHelper helper = VpnNotificationHelper.instance;
        synchronized (helper) {
            if (helper.mnbuilder != null) {
                String contentText = String.format("%s/s\u2191\t%s/s\u2193",
                        Formatter.formatFileSize(this, diffOut), Formatter.formatFileSize(this, diffIn));
                helper.mnbuilder.setContentText(contentText);
                String bigText = String.format("Sent: \t\t\t\t\t%s\t\u2191\t%s\nReceived: \t%s\t\u2193\t%s",
                        Formatter.formatFileSize(this, out), Formatter.formatFileSize(this, diffOut),
                        Formatter.formatFileSize(this, in), Formatter.formatFileSize(this, diffIn));
                helper.mtextStyle.bigText(bigText);
                try {
                    // Posting again with the same id replaces the foreground notification instead
                    // of adding a new one; failures from startForeground are swallowed.
                    startForeground(1623130911, helper.mnbuilder.build());
                } catch (Throwable ignored) {
                }
            }
        }
    }

    public class LocalBinder extends Binder {
    }

    @SuppressLint("MissingPermission")
    public class NetworkBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
            }
        }
    }
}
