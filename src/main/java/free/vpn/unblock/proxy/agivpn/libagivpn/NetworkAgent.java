/*
 * Caches, for the whole process, whether any network is connected, whether Wi-Fi is connected, and
 * a network-type label, all through one lazily created singleton. The query methods ask
 * ConnectivityManager and then answer from the cached volatile flags. A connectivity receiver,
 * registered on the application context in the constructor, overwrites those flags on each change.
 * The Initialized flags record whether a cached value has been filled, and the receiver sets all
 * three.
 */
package free.vpn.unblock.proxy.agivpn.libagivpn;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

// 统一的网络状态管理器
@SuppressLint({"MissingPermission", "HardwareIds"})
public final class NetworkAgent {
    // Created lazily by getInstance; the constructor uses the first caller's context only to reach
    // its application context.
    public static NetworkAgent sInstance;


    public volatile boolean generalNetInitialized;
    public volatile boolean wifiNetInitialized;
    public volatile boolean netTypeInitialized;

    public volatile boolean wifiConnected = false;
    // Defaults to true, but isNetworkConnected still asks the system until generalNetInitialized
    // is set.
    public volatile boolean networkConnected = true;
    public volatile String netType = "others";

    // The receiver is registered on the application context, so it is not tied to the lifetime of
    // the caller's component.
    public NetworkAgent(Context context) {
        generalNetInitialized = false;
        wifiNetInitialized = false;
        netTypeInitialized = false;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        NetworkBroadcastReceiver networkBroadcastReceiver = new NetworkBroadcastReceiver();
        context.getApplicationContext().registerReceiver(networkBroadcastReceiver, intentFilter);
    }

    // Double-checked creation under the class lock, so concurrent first calls build only one
    // instance.
    public static NetworkAgent getInstance(Context context) {
        if (sInstance == null) {
            synchronized (NetworkAgent.class) {
                if (sInstance == null) {
                    sInstance = new NetworkAgent(context);
                }
            }
        }
        return sInstance;
    }

    // A cached true is returned at once only after an earlier check or broadcast; a cached false
    // is checked against the system again on each call. With no ConnectivityManager it reports
    // false and leaves the cache uninitialized, and if the query throws it reports true.
    public boolean isNetworkConnected(Context context) {
        if (generalNetInitialized && networkConnected) {
            return true;
        }
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                networkConnected = false;
            } else {
                generalNetInitialized = true;
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                networkConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected();
            }
        } catch (Throwable e) {
            networkConnected = true;
        }
        return networkConnected;
    }


    // Unlike isNetworkConnected, this returns any cached value, true or false, once the cache is
    // initialized. It counts as Wi-Fi only when the active network is connected and is TYPE_WIFI,
    // and a query error gives false, which stays cached if the flag was already set.
    public boolean isWifiConnected(Context context) {
        if (wifiNetInitialized) {
            return wifiConnected;
        }
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                wifiConnected = false;
            } else {
                wifiNetInitialized = true;
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                wifiConnected = activeNetwork != null && activeNetwork.isConnected()
                        && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
            }
        } catch (Throwable e) {
            wifiConnected = false;
        }
        return wifiConnected;
    }


    // On each connectivity change, marks all three caches initialized and recomputes them from the
    // active network. Wi-Fi gives wifiConnected true and type "WiFi", mobile and other types give
    // "others", and no connected network or no manager clears both flags. A SecurityException is
    // treated as connected, with type "others".
    public final class NetworkBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), ConnectivityManager.CONNECTIVITY_ACTION)) {
                generalNetInitialized = true;
                wifiNetInitialized = true;
                netTypeInitialized = true;
                ConnectivityManager connectivityManager = (ConnectivityManager)
                        context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager == null) {
                    netType = "others";
                    wifiConnected = false;
                    networkConnected = false;
                } else {
                    try {
                        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                        if (activeNetwork != null && activeNetwork.isConnected()) {
                            networkConnected = true;
                            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                                wifiConnected = true;
                                netType = "WiFi";
                            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                                wifiConnected = false;

                                TelephonyManager mTelephonyManager = null;
                                try {
                                    mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                                } catch (Throwable ignored) {
                                }
                                netType = "others";
                            } else {
                                wifiConnected = false;
                                netType = "others";
                            }
                        } else {
                            netType = "others";
                            wifiConnected = false;
                            networkConnected = false;
                        }

                    } catch (SecurityException e) {
                        netType = "others";
                        wifiConnected = false;
                        networkConnected = true;
                    }
                }
            }
        }
    }
}
