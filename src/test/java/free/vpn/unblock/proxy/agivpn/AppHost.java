package free.vpn.unblock.proxy.agivpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import agivpn.backend.BackendServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a phone, under Robolectric: the backend stand-in on this machine, services
 * created the way Android creates them when the app starts or stops them, the main looper run in
 * step with real time, and the app's singletons cleared between two applications.
 */
public final class AppHost {
    public static final int BACKEND_PORT = 18080;
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private static Application servicesApp;
    /** The controller of the activity follow() opened last. */
    public static ActivityController<? extends Activity> lastOpened;

    /** The backend stand-in with the given app key and the server list data under stubs/. */
    public static BackendServer startBackend(String appKey) throws Exception {
        for (int attempt = 1; ; attempt++) {
            try {
                return new BackendServer(BACKEND_PORT, appKey, Paths.get("stubs/backend/servers.json")).start();
            } catch (java.net.BindException e) {
                // the previous test's server may still be closing its socket
                if (attempt == 20) throw e;
                Thread.sleep(100);
            }
        }
    }

    public static String appKey() {
        return RuntimeEnvironment.getApplication().getString(R.string.app_key);
    }

    /** Runs the main looper in 10 ms steps with the real clock until done, at most maxMillis. */
    public static boolean runUntil(BooleanSupplier done, long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            runServices();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Creates and starts the services the app asked for, and destroys the stopped ones. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        if (app != servicesApp) {
            services.clear();
            servicesApp = app;
        }
        ShadowApplication shadowApp = shadowOf(app);
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            try {
                Class cls = Class.forName(intent.getComponent().getClassName());
                ServiceController controller = services.get(cls);
                if (controller == null) {
                    controller = Robolectric.buildService(cls, intent).create();
                    services.put(cls, controller);
                }
                controller.withIntent(intent).startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            destroy(intent.getComponent().getClassName());
        }
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : new ArrayList<>(services.entrySet())) {
            if (shadowOf(entry.getValue().get()).isStoppedBySelf()) {
                destroy(entry.getKey().getName());
            }
        }
    }

    private static void destroy(String className) {
        for (Class<?> cls : new ArrayList<>(services.keySet())) {
            if (cls.getName().equals(className)) {
                services.remove(cls).destroy();
            }
        }
    }

    /** Opens the activity the given one started last, as the system would. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !expected.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getName() + " to be started, got " + next);
        }
        ActivityController<T> controller = Robolectric.buildActivity(expected, next);
        lastOpened = controller;
        return controller.setup().get();
    }

    /** Launches the app from its launcher activity and follows it to the main screen. */
    public static MainActivity launch() {
        // frames follow the clock, as on a device, instead of running whole animations at once
        ShadowChoreographer.setPaused(true);
        ActivityController<SplashActivity> splashController = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = splashController.get();
        if (!runUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 15_000)) {
            throw new AssertionError("the splash screen never opened the main screen");
        }
        MainActivity main = follow(splash, MainActivity.class);
        if (splash.isFinishing()) {
            splashController.pause().stop().destroy();
        }
        if (!runUntil(() -> main.findViewById(R.id.cv_connect) != null, 5_000)) {
            throw new AssertionError("the main screen never showed its Home page");
        }
        return main;
    }

    /** The texts of the visible text views under the root, in layout order. */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Clears the app's process-wide singletons, so the next application starts as a new process. */
    public static void reset() throws Exception {
        // calls still under way would reach the next test's app through its new singletons
        for (okhttp3.OkHttpClient client : new okhttp3.OkHttpClient[] {
                free.vpn.unblock.proxy.agivpn.http.HttpUtils.mClient,
                free.vpn.unblock.proxy.agivpn.http.HttpUtils.mClientTimeOut}) {
            if (client == null) continue;
            client.dispatcher().cancelAll();
            long end = System.currentTimeMillis() + 2_000;
            while (client.dispatcher().runningCallsCount() > 0 && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            client.connectionPool().evictAll();
        }
        // a charon start still queued would report into the next test's app while it is created
        Object charon = field(Class.forName("co.mellevel.lib.strongswan.CharonControlExecutor"), "sInstance").get(null);
        if (charon != null) {
            ((java.util.concurrent.ExecutorService) field(charon.getClass(), "executorService").get(charon))
                    .submit(() -> { }).get(10, java.util.concurrent.TimeUnit.SECONDS);
        }
        staticField("free.vpn.unblock.proxy.agivpn.link.VpnLinkManager", "mInstance", null);
        staticField("free.vpn.unblock.proxy.agivpn.libagivpn.VpnAgent", "sInstance", null);
        staticField("free.vpn.unblock.proxy.agivpn.lib.ad.AgiAdConfManager", "instance", null);
        staticField("free.vpn.unblock.proxy.agivpn.utils.DialogHelper", "deviceCountry", null);
        staticField("free.vpn.unblock.proxy.agivpn.utils.AppMMKV", "localIpInfo", null);
        staticField("free.vpn.unblock.proxy.agivpn.libagivpn.VpnNotificationHelper", "instance", null);
        staticField("free.vpn.unblock.proxy.agivpn.libagivpn.ACVpnService", "sInstance", null);
        staticField("free.vpn.unblock.proxy.agivpn.libagivpn.ACVpnService", "sConnected", false);
        staticField("free.vpn.unblock.proxy.agivpn.lib.ad.base.AgiBaseAd", "showTimes", 0);
        staticField("de.blinkt.openvpn.core.OpenVPNService", "sInstance", null);
        staticField("de.blinkt.openvpn.core.OpenVPNService", "state", "NOPROCESS");
        // its receivers outlive the test's application otherwise
        staticField("androidx.localbroadcastmanager.content.LocalBroadcastManager", "mInstance", null);
        staticField("free.vpn.unblock.proxy.agivpn.ui.ProgressAnimatorHelper", "mCountDownTimer", null);
        staticField("free.vpn.unblock.proxy.agivpn.link.VpnLinkManager", "lastServerlistTime", 0L);
        staticField("free.vpn.unblock.proxy.agivpn.link.VpnLinkManager", "lastPingTime", 0L);
        free.vpn.unblock.proxy.agivpn.lib.ad.AgiAdConfManager.Companion.getTimingMap().clear();
        free.vpn.unblock.proxy.agivpn.lib.ad.AgiAdConfManager.Companion.getAdPlacements().clear();
        free.vpn.unblock.proxy.agivpn.lib.ad.AgiAdConfManager.Companion.getExistAdMap().clear();
        free.vpn.unblock.proxy.agivpn.libagivpn.model.VpnStatus.byteCountListener.clear();
        free.vpn.unblock.proxy.agivpn.libagivpn.model.VpnStatus.sLastByteCount = new long[4];
        free.vpn.unblock.proxy.agivpn.billing.BillingManager billing =
                free.vpn.unblock.proxy.agivpn.billing.BillingManager.Companion.getInstance();
        billing.setSubscribed(false);
        billing.setBillingClient(null);
        billing.getAgiBillingListeners().clear();
        field(billing.getClass(), "productDetailsList").set(billing, null);
        field(billing.getClass(), "currentAcknowledgePurchase").set(billing, null);
        com.android.billingclient.api.StoreShelf.clear();
        services.clear();
        servicesApp = null;
    }

    private static void staticField(String className, String name, Object value) throws Exception {
        Class<?> cls = Class.forName(className);
        Field field;
        try {
            field = field(cls, name);
        } catch (NoSuchFieldException e) {
            // a Kotlin companion's private property lives on the outer class
            field = field(Class.forName(className + "$Companion"), name);
        }
        field.set(null, value);
    }

    private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
