/*
 * Reads app version data from the PackageManager and builds a device id (mid) by joining device
 * and system identifiers and hashing the result with MD5. Each method returns a fallback, such as
 * an empty string, 0 or a fixed id, for the failures it catches.
 */
package free.vpn.unblock.proxy.agivpn.common.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import free.vpn.unblock.proxy.agivpn.common.BaseApp;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.Properties;

public final class DeviceUtil {

    public static volatile Properties sProperties = null;

    public static String getAppVersionName(BaseApp app) {
        // Starts as "" so that a failing getPackageInfo leaves the empty string as the result; a
        // null or empty versionName also returns "".
        String versionName = "";
        try {
            versionName = app.getPackageManager().getPackageInfo(
                    app.getPackageName(), 0).versionName;
            if (TextUtils.isEmpty(versionName)) {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * 由设备标识、android_id 和序列号生成 mid（MD5）
     *
     * @param app 应用上下文信息
     *
     */
    public static String getMid(BaseApp app) {
        try {

            StringBuilder midBuilder = new StringBuilder();
            TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            String deviceID = null;

            // A missing phone service or a refused getDeviceId call leaves deviceID null, which
            // lets the Wi-Fi fallback run.
            if (tm != null) {
                try {
                    deviceID = tm.getDeviceId();
                } catch (Exception ignored) {

                }
            }

            // Error is caught here as well as Exception, so a failure in the Wi-Fi lookup still
            // falls through to the "default" value.
            if (TextUtils.isEmpty(deviceID)) {
                try {
                    WifiManager mWifiManager =
                            (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
                    if (mWifiManager != null) {
                        WifiInfo info = mWifiManager.getConnectionInfo();
                        if (info != null) {
                            deviceID = info.getMacAddress();
                        }
                    }
                } catch (Exception | Error ignored) {

                }
            }

            if (TextUtils.isEmpty(deviceID)) {
                deviceID = "default";
            }
            midBuilder.append(deviceID);
            // If this lookup returns null, StringBuilder appends the text "null" rather than
            // failing.
            midBuilder.append(Settings.System.getString(app.getContentResolver(),
                    Settings.Secure.ANDROID_ID));

            String serial = "";
            try {
                // Reads ro.serialno through SystemProperties by reflection; invoke ignores its
                // receiver for a static method, and any failure leaves serial empty.
                Class<?> clazz = Class.forName("android.os.SystemProperties");
                Method method = clazz.getMethod("get", String.class);
                serial = (String) method.invoke(clazz, "ro.serialno");
            } catch (Exception ignored) {
            }

            midBuilder.append(serial);
            String mid = midBuilder.toString();
            // deviceID is at least "default", so mid is never empty here; if hashing throws, the
            // unhashed joined string is returned.
            if (!TextUtils.isEmpty(mid)) {
                try {
                    byte[] bytes = mid.getBytes("UTF-8");
                    if (bytes != null && bytes.length > 0) {
                        MessageDigest instance = MessageDigest.getInstance("MD5");
                        instance.update(bytes);
                        mid = MD5Util.toLowerCaseHex(instance.digest());
                    }
                } catch (Exception ignored) {
                }
            }
            return mid;
        } catch (Throwable e) {
            // Any Throwable, including an Error, yields the fixed id "default_mid".
            return "default_mid";
        }
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Reached only after NameNotFoundException; other exceptions from the package lookup
        // propagate to the caller.
        return 0;
    }
}
