package free.vpn.unblock.proxy.agivpn;

import com.getkeepsafe.relinker.ReLinker;

import free.vpn.unblock.proxy.agivpn.common.BaseApp;

/**
 * Loads the app's native libraries through ReLinker, which falls back to unpacking a library from
 * the APK when the system loader cannot find it.
 */
public final class LibraryLoader {
    private static final LibraryLoader INSTANCE = new LibraryLoader();

    public static LibraryLoader getInstance() {
        return INSTANCE;
    }

    public void loadLibrary(String name) {
        ReLinker.loadLibrary(BaseApp.getInstance(), name);
    }
}
