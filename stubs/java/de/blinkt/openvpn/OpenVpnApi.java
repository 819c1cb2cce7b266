// Stand-in for the OpenVPN engine's entry point (ics-openvpn is not served): hands the profile to
// the OpenVPNService stand-in.
package de.blinkt.openvpn;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import de.blinkt.openvpn.core.OpenVPNService;

public final class OpenVpnApi {
    public static void startVpn(Context context, String config, String name, String username, String password)
            throws RemoteException {
        if (config == null || config.isEmpty()) {
            throw new RemoteException("empty OpenVPN config");
        }
        Intent intent = new Intent(context, OpenVPNService.class);
        intent.putExtra(OpenVPNService.EXTRA_CONFIG, config);
        intent.putExtra(OpenVPNService.EXTRA_NAME, name);
        context.startService(intent);
    }
}
