/*
 * Builds and posts the single ongoing status notification for the VPN connection, turning a
 * numeric connection state into a title, small icon and tap action. showNotification first fills
 * the shared static icon map once through checkNotificationIcons. It then reuses one builder and
 * big-text style stored on the instance, so each state change updates the same notification
 * instead of building a new one. When the context passed in is a Service, the same notification
 * also makes that service a foreground service. State 8 is shown as connected and 0 as not
 * connected.
 */
package free.vpn.unblock.proxy.agivpn.libagivpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import free.vpn.unblock.proxy.agivpn.R;

import java.util.HashMap;

public final class VpnNotificationHelper {
    /**
     * Filled once per process; the keys "connected" and "connecting" map to drawable resource ids,
     * and a key stays absent when the resource lookup returns 0.
     */
    public static final HashMap notificationIcons = new HashMap<String, Integer>();

    /**
     * Activity that the notification's tap action opens.
     */
    public static Class sNotificationActivityClass;
    public static VpnNotificationHelper instance;
    /**
     * Created lazily in showNotification and kept across calls so that successive states rewrite
     * one notification.
     */
    public NotificationCompat.Builder mnbuilder;
    public NotificationCompat.BigTextStyle mtextStyle;

    /**
     * The early return makes the resource lookup happen once. Both keys resolve the same resource
     * name, so both states get the same icon when it exists.
     */
    public static void checkNotificationIcons(Context context) {
        if (!notificationIcons.isEmpty()) {
            return;
        }
        int resId = context.getResources().getIdentifier("ic_launcher_round", "mipmap", context.getPackageName());
        if (resId != 0) {
            notificationIcons.put("connected", resId);
        }
        int resIdNon = context.getResources().getIdentifier("ic_launcher_round", "mipmap", context.getPackageName());
        if (resIdNon != 0) {
            notificationIcons.put("connecting", resIdNon);
        }
    }

    /**
     * Type 0 gets the "connecting" icon, and 8 gets the "connected" one. Any other value, such as
     * 3, uses "connecting" and falls back to the connected icon when only that key exists.
     * showNotification later replaces the title set here.
     */
    public static void setNotificationContent(NotificationCompat.Builder nb, int type) {
        switch (type) {
            case 0:
                nb.setContentTitle("disconnected");
                if (notificationIcons.containsKey("connecting")) {
                    int resId = (int) notificationIcons.get("connecting");
                    nb.setSmallIcon(resId);
                }
                break;
            case 8:
                nb.setContentTitle("connected");
                if (notificationIcons.containsKey("connected")) {
                    int resId = (int) notificationIcons.get("connected");
                    nb.setSmallIcon(resId);
                }
                break;
            default:
                nb.setContentTitle("connecting");
                if (notificationIcons.containsKey("connecting")) {
                    int resId = (int) notificationIcons.get("connecting");
                    nb.setSmallIcon(resId);
                } else if (notificationIcons.containsKey("connected")) {
                    int resId = (int) notificationIcons.get("connected");
                    nb.setSmallIcon(resId);
                }
                break;
        }
    }

    /**
     * Synchronized because every call mutates the shared builder and style fields.
     */
    public final synchronized void showNotification(int detail, Context context) {
        checkNotificationIcons(context);
        String title = "";
        NotificationManager mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a NotificationManager nothing can be posted, so this returns before touching the
        // builder.
        if (mManager == null) {
            return;
        }
        if (null == mnbuilder || null == mtextStyle) {
            mnbuilder = new NotificationCompat.Builder(context, "AGI-VPN");
            mtextStyle = new NotificationCompat.BigTextStyle();
        }
        setNotificationContent(mnbuilder,detail);

        switch (detail) {
            case 8:
                // The connected title is formatted with the city of the server currently selected
                // in VpnAgent.
                title = context.getString(R.string.notifcation_title, VpnAgent.getInstance(context).mSelectedServer.city);
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 10:
                title = "Connecting to Server";
                break;
            case 0:
                title = context.getString(R.string.notifcation_title_notconnect);
                break;
            // Any state not listed, such as 1 or 9, is shown as starting.
            default:
                title = "Starting";
                break;
        }


        // This replaces the title chosen by setNotificationContent; the big-text style repeats it
        // for the expanded view.
        mnbuilder.setContentTitle(title);
        mnbuilder.setStyle(mtextStyle.bigText(title));
        mnbuilder.setOnlyAlertOnce(true);
        mnbuilder.setOngoing(true);
        mnbuilder.setContentIntent(getNotificationActivityPI(context));
        mnbuilder.setWhen(0);
        // Notification channels exist from Android 8 (API 26) on. Creating a channel that already
        // exists does not reset the settings the user chose for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String newStatChannel = "openvpn_newstat";
            NotificationChannel channel = new NotificationChannel(newStatChannel, context.getString(R.string.channel_name_background), NotificationManager.IMPORTANCE_LOW);
            channel.enableLights(false);
            channel.enableVibration(false);
            // A single zero-length vibration and no sound keep the channel silent, together with
            // IMPORTANCE_LOW.
            channel.setVibrationPattern(new long[]{0L});
            channel.setSound(null, null);
            mManager.createNotificationChannel(channel);
            mnbuilder.setChannelId(newStatChannel);
        }
        mnbuilder.setPriority(NotificationCompat.PRIORITY_LOW);
        mnbuilder.setCategory(Notification.CATEGORY_SERVICE);
        mnbuilder.setLocalOnly(true);
        // The same fixed id is used for notify and startForeground, so the foreground notification
        // and the status one are one entry. Any failure from build, notify or startForeground is
        // swallowed, leaving the previous notification in place.
        try {
            Notification notification = mnbuilder.build();
            mManager.notify(1623130911, notification);
            if (context instanceof Service){
                ((Service)context).startForeground(1623130911,notification);
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Wraps an intent for sNotificationActivityClass. Reorder-to-front brings an existing instance
     * of that activity forward instead of stacking a new one. On an exception it returns null, and
     * the notification then has no tap action.
     */
    private PendingIntent getNotificationActivityPI(Context context) {

        Intent intent = null;

        try {
            intent = new Intent(context, sNotificationActivityClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            return pi;
        } catch (Exception e) {

            return null;
        }
    }

    public VpnNotificationHelper() {
    }
}
