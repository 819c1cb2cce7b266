/*
 * Thin wrappers over Android Log that drop any message below the static level sLogLevel, and apply
 * String.format only when arguments are given, so a lone message containing % is logged as is.
 */
package free.vpn.unblock.proxy.agivpn.common.util;

import android.annotation.SuppressLint;
import android.util.Log;

@SuppressLint("SimpleDateFormat")
public final class AGILog {

    /**
     * The default Log.ASSERT (7) silences all three methods, because DEBUG (3), WARN (5) and ERROR
     * (6) are all lower; setting Log.WARN enables w and e but not d.
     */
    public static int sLogLevel = Log.ASSERT;

    public static void d(String tag, String msg, Object... args) {
        if (Log.DEBUG >= sLogLevel) {
            Log.d(tag, args.length > 0 ? String.format(msg, args) : msg);
        }
    }

    public static void e(String tag, String msg, Object... args) {
        if (Log.ERROR >= sLogLevel) {
            Log.e(tag, args.length > 0 ? String.format(msg, args) : msg);
        }
    }

    public static void w(String tag, String msg, Object... args) {
        if (Log.WARN >= sLogLevel) {
            Log.w(tag, args.length > 0 ? String.format(msg, args) : msg, null);
        }
    }

}
