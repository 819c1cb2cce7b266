/*
 * Builds a short label for the current connection from the shared NetworkAgent cache. The label is
 * "no_net" when there is no network, the Wi-Fi SSID or "wifi" when on Wi-Fi, and otherwise
 * "others", with the SIM operator code appended when one exists.
 */
package free.vpn.unblock.proxy.agivpn.libagivpn;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import free.vpn.unblock.proxy.agivpn.common.BaseApp;

import java.util.List;

public final class StatUtils {
    public static volatile String sImsi;
    public static volatile String sCountryCode;

    @SuppressLint("MissingPermission")
    public static String getConnectedNetworkName(BaseApp app) {
        NetworkAgent networkAgent = NetworkAgent.getInstance(app);
        boolean connected = networkAgent.isNetworkConnected(app);
        if (!connected) return "no_net";

        //WiFi
        boolean isWifiConnected = networkAgent.isWifiConnected(app);
        if (isWifiConnected) {
            try {
                WifiManager wifiManager = (WifiManager) app.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    WifiInfo info = wifiManager.getConnectionInfo();
                    String ssid;
                    // Up to Android O the SSID comes straight from the connection info. Later
                    // versions match it through the configured networks by network id, and an
                    // error or no match falls through to "wifi". The SSID is returned with
                    // whatever quoting the platform applies.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
                        ssid = info.getSSID();
                        return ssid;
                    }
                    List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
                    if (configuredNetworks != null) {
                        for (WifiConfiguration config : configuredNetworks) {
                            if (config.networkId == info.getNetworkId()) {
                                ssid = config.SSID;
                                return ssid;
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
            return "wifi";
        }

        try {
            TelephonyManager mTelephonyManager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        } catch (Throwable ignored) {
        }
        // This lookup is outside any try, so an exception from it reaches the caller.
        TelephonyManager mTelephonyManager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        if (mTelephonyManager != null) {
            // getSimOperator returns the numeric operator code, so a code of 12345 gives
            // "others12345".
            String simOperatorName = mTelephonyManager.getSimOperator();
            if (!TextUtils.isEmpty(simOperatorName)) {
                return "others" + simOperatorName;
            }
        }
        return "others";
    }

}
