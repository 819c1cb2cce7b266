// Stand-in for the OpenVPN engine's service (ics-openvpn is not served); no tunnel is built. It
// reads the "remote <host> <port> <proto>" line of the profile and reports its states as the
// engine does, in the local broadcast "connectionState": "NOPROCESS" as a start begins, then
// "CONNECTED" with a byte count ("allByteIn") for a usable remote, "DISCONNECTED" for an unusable
// one or when stopped.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class OpenVPNService extends Service {
    public static final String EXTRA_CONFIG = "de.blinkt.openvpn.CONFIG";
    public static final String EXTRA_NAME = "de.blinkt.openvpn.NAME";

    public static volatile OpenVPNService sInstance;
    public static volatile String state = "NOPROCESS";

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String config = intent == null ? null : intent.getStringExtra(EXTRA_CONFIG);
        String remote = usableRemote(config);
        report("NOPROCESS");
        if (remote == null) {
            report("DISCONNECTED");
            stopSelf();
            return START_NOT_STICKY;
        }
        report("CONNECTED");
        Intent bytes = new Intent("connectionState");
        bytes.putExtra("allByteIn", (long) config.length());
        LocalBroadcastManager.getInstance(this).sendBroadcast(bytes);
        return START_NOT_STICKY;
    }

    /** "host port proto" of the first remote line whose port is a number and proto udp or tcp. */
    static String usableRemote(String config) {
        if (config == null) return null;
        for (String line : config.split("\n")) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length == 4 && parts[0].equals("remote") && !parts[1].isEmpty()
                    && parts[2].matches("\\d{1,5}") && Integer.parseInt(parts[2]) > 0
                    && (parts[3].equals("udp") || parts[3].equals("tcp"))) {
                return parts[1] + " " + parts[2] + " " + parts[3];
            }
        }
        return null;
    }

    private void report(String newState) {
        state = newState;
        Intent intent = new Intent("connectionState");
        intent.putExtra("openVpnState", newState);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public static void stopOpenVpn() {
        OpenVPNService service = sInstance;
        if (service != null && !"DISCONNECTED".equals(state)) {
            service.report("DISCONNECTED");
            service.stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        if (sInstance == this) sInstance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
