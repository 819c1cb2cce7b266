// Stand-in for the BIGO Ads SDK: only the members this app calls. It loads for any slot id,
// answers on the main looper and never reaches a network.
package sg.bigo.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import sg.bigo.ads.api.AdConfig;

public class BigoAdSdk {
    public interface InitListener {
        void onInitialized();
    }

    public static void initialize(Context context, AdConfig config, InitListener listener) {
        post(listener::onInitialized);
    }

    /** Every SDK callback runs on the main looper. */
    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
