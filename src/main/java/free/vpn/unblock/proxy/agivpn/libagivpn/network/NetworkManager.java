/*
 * Tracks whether the device is on mobile data, on Wi-Fi or offline through a broadcast receiver,
 * and calls every registered listener when it reports a change. The receiver remembers the last
 * reported type, so repeated broadcasts for the same mobile or offline state are not reported
 * again. Every report clears isFirstRegister. Listeners sit in a plain list that
 * notifyNetworkChanged walks, dropping any listener that throws.
 */
package free.vpn.unblock.proxy.agivpn.libagivpn.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;

public final class NetworkManager {
    public volatile static NetworkManager sInstance = null;
    public Context mContext;

    public boolean isFirstRegister = true;

    public final BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver() {
        NetworkInfo.State wifiState = null;
        // -2 matches no reported type, so the first broadcast always reports; -1 marks offline.
        int lastType = -2;

        @Override
        public void onReceive(final Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo.State mobileState = null;
            // If reading either state fails, this broadcast is abandoned without notifying anyone.
            try {
                wifiState = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) == null ? null : connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
                mobileState = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) == null ? null : connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            // Mobile is checked first, so when both networks are connected the state is reported
            // as mobile.
            if (mobileState != null && NetworkInfo.State.CONNECTED == mobileState) {
                if (ConnectivityManager.TYPE_MOBILE != lastType) {
                    isFirstRegister = false;
                    notifyNetworkChanged(ConnectivityManager.TYPE_MOBILE);
                    lastType = ConnectivityManager.TYPE_MOBILE;
                    connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getSubtype();
                }
            } else if (wifiState != null && NetworkInfo.State.CONNECTED == wifiState) {
                // Unlike mobile and offline, Wi-Fi is reported on every such broadcast, without
                // comparing against lastType.
                isFirstRegister = false;
                notifyNetworkChanged(ConnectivityManager.TYPE_WIFI);
                lastType = ConnectivityManager.TYPE_WIFI;
            } else {
                // neither Wi-Fi nor mobile is connected (a network the device lacks counts as not
                // connected): report the disconnect once
                if (NetworkInfo.State.CONNECTED != wifiState
                        && NetworkInfo.State.CONNECTED != mobileState) {
                    if (-1 != lastType) {
                        isFirstRegister = false;
                        notifyNetworkChanged(-1);
                        lastType = -1;
                    }
                }
            }

        }
    };

    public final ArrayList<INetworkChangeListener> listeners = new ArrayList<>();

    /**
     * The type is not passed on to listeners. When one throws, it is removed and i steps back.
     * Example: with [A, B, C], B failing at index 1 is removed, and C, now at index 1, still runs.
     */
    public void notifyNetworkChanged(int type) {
        if (listeners == null) {
            return;
        }
        for (int i = 0; i < listeners.size(); i++) {
            try {
                listeners.get(i).onNetworkChanged();
            } catch (Exception e) {
                listeners.remove(i);
                i--;
            }
        }
    }

}
