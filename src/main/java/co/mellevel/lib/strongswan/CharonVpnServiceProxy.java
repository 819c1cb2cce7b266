/*
 * Bridges a native IKEv2 daemon, reached through JNI, to the Android VPN service. setNextServer
 * records the wanted server and queues run on CharonControlExecutor. Each queued run tears down
 * any current connection, then either reports a disconnect or initializes the daemon and hands it
 * a serialized profile. The daemon calls back into this object for several things: certificates,
 * socket protection, status and byte counts. It also uses BuilderAdapter, which collects
 * addresses, routes, DNS servers and MTU in a BuilderCache and then applies them in one go to
 * create the TUN device. Status changes and errors are forwarded to the owning ACVpnService, and
 * error states queue a disconnect.
 */
package co.mellevel.lib.strongswan;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.getkeepsafe.relinker.ReLinker;

import free.vpn.unblock.proxy.agivpn.common.BaseApp;
import free.vpn.unblock.proxy.agivpn.libagivpn.ACVpnService;
import free.vpn.unblock.proxy.agivpn.libagivpn.PacketDropper;
import free.vpn.unblock.proxy.agivpn.libagivpn.UrlGenerator;
import free.vpn.unblock.proxy.agivpn.libagivpn.model.VpnServer;
import free.vpn.unblock.proxy.agivpn.libagivpn.model.VpnStatus;
import free.vpn.unblock.proxy.agivpn.libagivpn.strongswan.CharonVpnService;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

@Keep
@SuppressWarnings({"unused"})
public class CharonVpnServiceProxy implements CharonVpnService, Runnable {

    // Package name excluded from the tunnel in BuilderCache.applyData.
    private static final String APP_PACKAGE_NAME_GP = "com.android.vending";
    private static final String LOG_FILE           = "charon.log";
    private static final int                   LOG_LEVEL           = 0;
    // Status codes that updateStatus accepts; any other value matches no case and leaves the
    // recorded status unchanged.
    private static final int                   STATE_CHILD_SA_UP   = 1;
    private static final int                   STATE_CHILD_SA_DOWN = 2;
    private static final int                   STATE_AUTH_ERROR    = 3;
    private static final int                   STATE_PEER_AUTH_ERROR    = 4;
    private static final int                   STATE_LOOKUP_ERROR    = 5;
    private static final int                   STATE_UNREACHABLE_ERROR    = 6;
    private static final int                   STATE_CERTIFICATE_UNAVAILABLE    = 7;
    private static final int                   STATE_GENERIC_ERROR    = 8;
    private static final int                   STATE_DISCONNECTED    = 9;
    public static final int clinitFlag = 0;
    // Parsed lazily, either by run or by getTrustedCertificates, and then reused for later
    // connections.
    private volatile X509Certificate mCertificate;

    private volatile VpnServer mCurrentServer;
    // Read by run when the queued task executes, so run sees only the latest value set before that
    // point; run clears it once it becomes the current server.
    private volatile VpnServer mNextServer;
    // A 16-character session id, regenerated for each connection attempt in run.
    private String mConnSession;

    private ACVpnService mACVpnService;
    private BuilderAdapter mBuilderAdapter = new BuilderAdapter();

    // Set while a connection is being torn down so that CHILD_SA_DOWN reports from the daemon
    // during teardown are not forwarded; run clears it before a new attempt.
    private volatile boolean mIsDisconnecting = false;
    // Starts at -1, which matches no status code, so the first status reported is always
    // forwarded.
    private AtomicInteger mVpnStatus = new AtomicInteger(-1);

    public native void initiate(String profile);

    // Receives the adapter so that the daemon can configure and create the TUN device through it;
    // returns false on failure, which run reports as a generic error.
    public native boolean initializeCharon(BuilderAdapter builder,
                                           String logfile, int loglevel, String nativeLibDir);

    public native void deinitializeCharon();

    static {
        // Loads the native bridge when the class is initialized, so the native methods are bound
        // before any instance can call them.
        BaseApp instance = BaseApp.Companion.getInstance();
        ReLinker.loadLibrary(instance, "androidbridge");
    }

    private static String getAndroidVersion() {
        String release = Build.VERSION.RELEASE;
        String sdk = Build.DISPLAY;
        // For example, release "13" and display "X" give "Android 13 - X"; from API 23 on, "/" and
        // the security patch level are appended.
        String codeName = "Android " + release + " - " + sdk;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            codeName += "/" + Build.VERSION.SECURITY_PATCH;
        }
        return codeName;
    }

    private static String getDeviceString() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String product = Build.PRODUCT;
        String brand = Build.BRAND;
        String divide = "/";
        // Joins the values as "model - brand/product/manufacturer".
        return model + " - " + brand + divide + product + divide + manufacturer;
    }

    public CharonVpnServiceProxy(ACVpnService acVpnService) {
        this.mACVpnService = acVpnService;
    }

    // Left empty, so remediation instructions from the daemon are ignored.
    public void addRemediationInstruction(String xml) {

    }

    /**
     * Callback from charon to retrieve a user certificate chain; not supported.
     */
    private byte[][] getUserCertificate() {
        throw new UnsupportedOperationException("unsupported getUserCertificate");
    }

    /**
     * Callback from charon to retrieve a user private key; not supported.
     */
    private PrivateKey getUserKey() {
        throw new UnsupportedOperationException("unsupported getUserKey");
    }

    /**
     * Returns the DER encoded bundled CA certificate, or null if it can't be loaded.
     */
    private byte[][] getTrustedCertificates() {
        ArrayList<byte[]> caList = new ArrayList<byte[]>();
        try {
            // The certificate is parsed only on first use; if parsing fails, null is returned and
            // the next call tries again.
            if (mCertificate == null) {
                mCertificate = parseCertificate();
            }
            if (mCertificate == null) {
                return null;
            }

            // The result is a one-element array holding the DER encoding of the bundled CA
            // certificate.
            caList.add(mCertificate.getEncoded());
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
            return null;
        }
        return caList.toArray(new byte[caList.size()][]);
    }

    private X509Certificate parseCertificate() {
        // Reads a PEM certificate from the app assets; the stream is closed by try-with-resources,
        // and any parse or read error is printed and yields null.
        try (InputStream in = mACVpnService.getAssets().open("rsa.agilink.io.pem")) {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) cf.generateCertificate(in);
            return cert;
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * VpnService Builder cache
     */
    public class BuilderCache {
        /**
         * mSplitTunneling is always 0 in the constructor, so these block flags do not come into
         * play in the code here.
         */
        private static final int                 SPLIT_TUNNELING_BLOCK_IPV6 = 2;
        private static final int                 SPLIT_TUNNELING_BLOCK_IPV4 = 1;
        private final List<IPRange>   mAddresses     = new ArrayList<IPRange>();
        private final List<IPRange>   mRoutesIPv6    = new ArrayList<IPRange>();
        private final List<IPRange>   mRoutesIPv4    = new ArrayList<IPRange>();
        /**
         * When non-empty, these sets replace the collected routes of their family in applyData
         * instead of adding to them.
         */
        private final IPRangeSet      mIncludedSubnetsv4 = new IPRangeSet();
        private final IPRangeSet      mIncludedSubnetsv6 = new IPRangeSet();
        /**
         * Set by addresses and DNS servers, but not by routes; a family that is never seen gets no
         * routes, and its traffic is allowed to bypass the tunnel.
         */
        private boolean               mIPv6Seen;
        private boolean               mIPv4Seen;
        private int                   mMtu;
        private final int             mSplitTunneling;

        public BuilderCache() {
            // MTU defaults to 1500 until setMtu is called.
            mSplitTunneling = 0;
            mMtu = 1500;
        }

        /**
         * Apply all cached builder data
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void applyData(VpnService.Builder builder) {
            // add addresses
            for (IPRange address : mAddresses) {
                // Addresses must be applied before routes and establish; applyData adds them
                // first.
                builder.addAddress(address.getFrom(), address.getPrefix());
            }
            // The proxy hosts are collected as single-host ranges and carved out of every included
            // route, so traffic to them stays off the tunnel.
            IPRangeSet excludedRoutes = new IPRangeSet();
            ArrayList<String> proxyList;
            // The reference to the shared list is taken under the UrlGenerator lock and then
            // iterated outside it.
            synchronized (UrlGenerator.class) {
                proxyList = UrlGenerator.sProxyList;
            }
            for (String proxy : proxyList) {
                try {
                    // A host that cannot be parsed is printed and skipped, so it stays inside the
                    // tunnel routes.
                    excludedRoutes.add(new IPRange(proxy, 32));
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
            }
            // add routes, leaving out the proxy addresses
            if (mIPv4Seen) {
                // IPv4 routes are built only if an IPv4 address or DNS server was recorded;
                // otherwise allowFamily lets IPv4 traffic use the underlying network instead of
                // being blocked.
                IPRangeSet included = new IPRangeSet();


                if (mIncludedSubnetsv4.size() > 0) {
                    included.add(mIncludedSubnetsv4);
                } else {
                    included.addAll(mRoutesIPv4);
                }

                included.remove(excludedRoutes);
                for (IPRange route : included.subnets()) {
                    try {
                        builder.addRoute(route.getFrom(), route.getPrefix());
                    } catch (IllegalArgumentException ex) {
                        // The builder rejects some multicast routes; only those are skipped, and
                        // any other rejection is rethrown, which makes establishIntern return
                        // null.
                        if (route.getFrom().isMulticastAddress()) {
                            /* a rejected multicast route is skipped */
                        } else {
                            throw ex;
                        }
                    }
                }
            } else {
                // no IPv4
                builder.allowFamily(OsConstants.AF_INET);
            }

            // same as above, just for IPv6
            if (mIPv6Seen) {
                // The IPv6 side follows the same rules, with the same proxy exclusions removed.
                IPRangeSet included = new IPRangeSet();
                if (mIncludedSubnetsv6.size() > 0) {
                    included.add(mIncludedSubnetsv6);
                } else {
                    included.addAll(mRoutesIPv6);
                }
                included.remove(excludedRoutes);

                for (IPRange route : included.subnets()) {
                  /* same as above */
                    try {
                        builder.addRoute(route.getFrom(), route.getPrefix());
                    } catch (IllegalArgumentException ex) {
                        if (route.getFrom().isMulticastAddress()) {
                            // see above
                        } else {
                            throw ex;
                        }
                    }
                }
            } else {
                // no IPv6
                builder.allowFamily(OsConstants.AF_INET6);
            }
            // The MTU is applied last, using the value from setMtu or the default of 1500.
            builder.setMtu(mMtu);

            try {
                // Excluding a package that is not installed throws an exception, which is ignored
                // so that the tunnel can still be created.
                builder.addDisallowedApplication(APP_PACKAGE_NAME_GP);
            } catch (Exception ignored) {
            }
        }

        /**
         * Add an address to this builder cache
         */

        public void addAddress(String address, int prefixLength) {
            try {
                // An address that cannot be parsed is printed and dropped here and does not reach
                // the caller.
                mAddresses.add(new IPRange(address, prefixLength));
                recordAddressFamily(address);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }

        /**
         * Remember the address family of an added address.
         */

        public void recordAddressFamily(String address) {
            try {
                // Anything that is not parsed as an Inet6Address counts as IPv4.
                if (isIPv6(address)) {
                    mIPv6Seen = true;
                } else {
                    mIPv4Seen = true;
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }

        /**
         * Add a route to this builder cache
         */

        public void addRoute(String address, int prefixLength) {
            try {
                // Routes are split by family so that applyData can handle each family on its own.
                if (isIPv6(address)) {
                    mRoutesIPv6.add(new IPRange(address, prefixLength));
                } else {
                    mRoutesIPv4.add(new IPRange(address, prefixLength));
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }

        /**
         * @return true if address is IPv6, false otherwise
         */
        private boolean isIPv6(String address) throws UnknownHostException {
            // A literal IP string is parsed without a lookup; a host name may trigger DNS
            // resolution, and an UnknownHostException goes to the caller.
            InetAddress inet = InetAddress.getByName(address);
            if (inet instanceof Inet4Address) {
                return false;
            }
            if (inet instanceof Inet6Address) {
                return true;
            }
            return false;
        }

        /**
         * Store the MTU
         */
        public void setMtu(int mtu) {
            // No range check is done, so the value reaches builder.setMtu as given.
            mMtu = mtu;
        }
    }

    /**
     * Class used for communication with the daemon (via JNI); configuration
     * calls are passed on to the VpnService.Builder.
     */
    public class BuilderAdapter {

        /**
         * VPNService.Builder used for the TUN device used by the current connector
         */
        private VpnService.Builder mBuilder;
        /**
         * cache some data since it has to be set in one call
         */
        private BuilderCache mCache;
        /**
         * copy of the cache used for the last established TUN device
         */
        private BuilderCache mEstablishedCache;

        /**
         * Initialize this adapter/builder.
         */
        public synchronized void init() {
            // Must run before any other adapter method, because they all use mBuilder or mCache;
            // run calls it before initializeCharon.
            mBuilder = mACVpnService.getVpnServiceBuilder();
            mCache = new BuilderCache();
        }

        /**
         * Establish a blocking TUN device for all traffic and hand it to the packet dropper.
         */
        public synchronized void establishBlocking() {
            // Host-only placeholder addresses mark both families as seen, and the two default
            // routes capture all IPv4 and IPv6 traffic.
            mCache.addAddress("172.16.252.1", 32);
            mCache.addAddress("fd00::fd02:1", 128);

            mCache.addRoute("0.0.0.0", 0);
            mCache.addRoute("::", 0);

            // DNS servers go straight to the builder rather than to the cache.
            mBuilder.addDnsServer("8.8.8.8");
            mBuilder.addDnsServer("2001:4860:4860::8888");
            mBuilder.setBlocking(true);
            // setBlocking(true) gives blocking reads on the returned descriptor, which the dropper
            // thread then reads.
            ParcelFileDescriptor fd = establishIntern();
            if (fd != null) {
                PacketDropper dropper = PacketDropper.getInstance();
                // establishIntern has already swapped in a fresh cache, so this reads that cache's
                // default MTU of 1500.
                int mtu = mCache.mMtu;
                // A dropper that is already running is stopped before it takes the new descriptor
                // and a new thread.
                if (dropper.mFd != null) {
                    dropper.stop();
                }
                dropper.mFd = fd;
                dropper.mtu = mtu;
                (dropper.mThread = new Thread(dropper)).start();
            }
        }

        /**
         * Establish a VPN with the given parameters.
         */
        public synchronized int establish() {
            ParcelFileDescriptor fd = establishIntern();
            if (fd != null) {
                // detachFd hands ownership of the raw descriptor to the caller, and -1 signals
                // failure; the native side receives this value.
                return fd.detachFd();
            }
            return -1;
        }

        /**
         * Wraps the builder's establish() method.
         */
        private synchronized ParcelFileDescriptor establishIntern() {
            ParcelFileDescriptor fd;
            try {
                // Any exception, including a rethrown route error from applyData, is printed and
                // turned into null, and the current cache is kept.
                mCache.applyData(mBuilder);
                fd = mBuilder.establish();
                if (fd != null) {
                    // Once a new tunnel exists, the blocking packet dropper is stopped so that
                    // only one device is served.
                    closeBlocking();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            if (fd == null) {
                return null;
            }
            // After success, later calls start from a fresh builder and an empty cache, and the
            // applied cache is kept for establishNoDns.
            mBuilder = mACVpnService.getVpnServiceBuilder();
            mEstablishedCache = mCache;
            mCache = new BuilderCache();
            return fd;
        }

        /**
         * Stop the packet dropper of the blocking TUN device.
         */
        public synchronized void closeBlocking() {
            // Stops the shared PacketDropper; establishIntern and stopCurrentConnection both call
            // this.
            PacketDropper.getInstance().stop();
        }

        /**
         * Add an address to this builder.
         */
        public synchronized boolean addAddress(String address, int prefixLength) {
            try {
                // mCache.addAddress handles bad addresses itself, so this returns true even when
                // the address was dropped.
                mCache.addAddress(address, prefixLength);
            } catch (IllegalArgumentException ex) {
                return false;
            }
            return true;
        }

        /**
         * Add a DNS server to this builder.
         */
        public synchronized boolean addDnsServer(String address) {
            try {
                // The builder rejects an invalid address with IllegalArgumentException before the
                // family is recorded, and this returns false in that case.
                mBuilder.addDnsServer(address);
                mCache.recordAddressFamily(address);
            } catch (IllegalArgumentException ex) {
                return false;
            }
            return true;
        }

        /**
         * Add a search domain to this builder.
         */
        public synchronized boolean addSearchDomain(String domain) {
            try {
                mBuilder.addSearchDomain(domain);
            } catch (IllegalArgumentException ex) {
                return false;
            }
            return true;
        }

        /**
         * Add a route to this builder.
         */
        public synchronized boolean addRoute(String address, int prefixLength) {
            try {
                // An unparsable route is dropped inside the cache, and this still returns true.
                mCache.addRoute(address, prefixLength);
            } catch (IllegalArgumentException ex) {
                return false;
            }
            return true;
        }

        /**
         * Establish a new TUN device from the data of the last established one.
         */
        public synchronized int establishNoDns() {
            // Returns -1 if no tunnel has been established through establishIntern yet.
            if (mEstablishedCache == null) {
                return -1;
            }
            ParcelFileDescriptor fd;
            try {
                // Applies the last established cache to a fresh builder; DNS servers were never
                // cached, so the new device has none. mBuilder and mCache are left untouched.
                VpnService.Builder builder = mACVpnService.getVpnServiceBuilder();
                mEstablishedCache.applyData(builder);
                fd = builder.establish();
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
            if (fd == null) {
                return -1;
            }
            return fd.detachFd();
        }

        /**
         * Set the MTU for this builder.
         */
        public synchronized boolean setMtu(int mtu) {
            try {
                mCache.setMtu(mtu);
            } catch (IllegalArgumentException ex) {
                return false;
            }
            return true;
        }
    }

    @Override
    public void setNextServer(VpnServer vpnServer) {
        // A server with an empty host means disconnect; the foreground notification is removed
        // unless the service blocks the disconnected notification.
        if (vpnServer != null && TextUtils.isEmpty(vpnServer.host)) {
            if (!mACVpnService.blockDisconnectedStatusNotification) {
                mACVpnService.stopForeground(true);
            }
        }
        this.mNextServer = vpnServer;
        // The actual switch happens later, in run on the single control thread, so calls from
        // daemon callbacks return without waiting for teardown.
        CharonControlExecutor.getInstance().submit(this);
    }

    public void disconnectByServer() {
        // A null server makes run stop the current connection and report a disconnect.
        setNextServer(null);
    }

    public String getConnSession() {
        return this.mConnSession;
    }
    private void refreshConnSession() {
        String session = null;
        // randomUUID yields a version 4 UUID; with dashes removed it has 32 hex digits, of which
        // the first 16 are kept as the session id.
        UUID uuid = UUID.randomUUID();
        if (uuid.version() == 4) {
            try {
                session = uuid.toString().replace("-", "");
                session = session.length() > 16 ? session.substring(0, 16) : null;
            } catch (Throwable e) {
                e.printStackTrace();
                session = null;
            }
        }
        this.mConnSession = session;
    }

    public boolean protect(int i) {
        return mACVpnService.protect(i);
    }

    public Context getContext() {
        return mACVpnService.getApplicationContext();
    }

    public void updateStatus(int vpnStatus) {
        // Repeated reports of the same status are dropped; for example, a second
        // STATE_DISCONNECTED right after the first produces no callback.
        if (mVpnStatus.get() == vpnStatus) {
            return;
        }

        switch (vpnStatus) {
            case STATE_CHILD_SA_UP:
                mVpnStatus.set(vpnStatus);
                // When the tunnel comes up, the byte counters are reset to zero, so the next
                // report's differences are measured from 0.
                mACVpnService.onStatus(8, "protocol_ipsec");
                // reset traffic counter
                updateByteCount(0, 0);
                break;
            case STATE_CHILD_SA_DOWN:
                // During teardown a CHILD_SA_DOWN report is neither recorded nor forwarded.
                if (!mIsDisconnecting) {
                    mVpnStatus.set(vpnStatus);
                    mACVpnService.onStatus(2, "protocol_ipsec");
                }
                break;
            case STATE_DISCONNECTED:
                mVpnStatus.set(vpnStatus);
                mACVpnService.onStatus(0, "protocol_ipsec");
                break;
            case STATE_PEER_AUTH_ERROR:
                mVpnStatus.set(vpnStatus);
                // Each error state queues a disconnect before reporting the error; the queued run
                // later reports STATE_DISCONNECTED.
                setNextServer(null);
                mACVpnService.onError("peer_auth_error");
                break;
            case STATE_AUTH_ERROR:
                mVpnStatus.set(vpnStatus);
                setNextServer(null);
                mACVpnService.onError("auth_error");
                break;
            case STATE_LOOKUP_ERROR:
                mVpnStatus.set(vpnStatus);
                setNextServer(null);
                mACVpnService.onError("lookup_error");
                break;
            case STATE_UNREACHABLE_ERROR:
                mVpnStatus.set(vpnStatus);
                setNextServer(null);
                mACVpnService.onError("unreachable_error");
                break;
            case STATE_CERTIFICATE_UNAVAILABLE:
                mVpnStatus.set(vpnStatus);
                setNextServer(null);
                mACVpnService.onError("certificate_unavailable");
                break;
            case STATE_GENERIC_ERROR:
                mVpnStatus.set(vpnStatus);
                setNextServer(null);
                mACVpnService.onError("generic_error");
                break;
        }
    }

    public void updateByteCount(long in, long out) {

        // Runs under the VpnStatus class lock, so the baseline and the listener notifications stay
        // consistent across threads.
        synchronized (VpnStatus.class) {
            long[] last = VpnStatus.sLastByteCount;
            // Differences are taken from the previous totals and clamped at 0; for example, moving
            // from 1000 to 1500 bytes in gives 500, while a drop to 200 gives 0.
            long diffIn = Math.max(0, in - last[0]);
            last[2] = diffIn;
            long diffOut = Math.max(0, out - last[1]);
            last[3] = diffOut;
            // The new totals become the baseline for the next call.
            VpnStatus.sLastByteCount = new long[]{in, out, diffIn, diffOut};
            for (VpnStatus.ByteCountListener listener : VpnStatus.byteCountListener) {
                listener.updateByteCount(in, out, diffIn, diffOut);
            }
        }
    }

    // Left empty, so IMC state reports are ignored.
    public void updateImcState(int i) {

    }

    @Override
    public void run() {
        // Runs on the single control thread for each setNextServer call.
        if (mCertificate == null) {
            mCertificate = parseCertificate();
        }

        // Any existing connection is always torn down first, whether the request is to switch
        // servers or to disconnect.
        stopCurrentConnection();

        // A null server or one with an empty host ends the request as a disconnect; if teardown
        // has already reported it, the duplicate is dropped.
        if (mNextServer == null || TextUtils.isEmpty(mNextServer.host)) {
            updateStatus(STATE_DISCONNECTED);
            return;
        }

        // The session id is renewed and the pending server is promoted before the daemon starts.
        refreshConnSession();
        mCurrentServer = mNextServer;
        mNextServer = null;
        mIsDisconnecting = false;
        // Reports connecting; mIsDisconnecting was cleared on the line before, so the
        // CHILD_SA_DOWN status is recorded and forwarded.
        updateStatus(STATE_CHILD_SA_DOWN);
        SimpleFetcher.enable();
        // The adapter must be reset before initializeCharon, because the daemon configures the
        // tunnel through it.
        mBuilderAdapter.init();

        String filePath = mACVpnService.getFilesDir().getAbsolutePath() + "/" + LOG_FILE;

        String nativeLibDir = mACVpnService.getFilesDir().getAbsolutePath();
        // The log file and the native library directory both live in the app's files directory.
        boolean success = initializeCharon(mBuilderAdapter, filePath, LOG_LEVEL,
                nativeLibDir);

        if (success) {
            SettingsWriter settingsWriter = new SettingsWriter();
            settingsWriter.setValue("global.language", Locale.getDefault().getLanguage());
            settingsWriter.setValue("global.crl", true);
            settingsWriter.setValue("global.ocsp", true);
            settingsWriter.setValue("global.drop_port_udp_start", 65534);
            settingsWriter.setValue("global.drop_port_udp_end", 65535);
            settingsWriter.setValue("global.drop_port_tcp_start", 65534);
            settingsWriter.setValue("global.drop_port_tcp_end", 65535);

            settingsWriter.setValue("connection.server", mCurrentServer.host);
            settingsWriter.setValue("connection.username", mCurrentServer.eapUser);
            settingsWriter.setValue("connection.password", mCurrentServer.eapPassword);
            settingsWriter.setValue("connection.type", "ikev2-eap");
            settingsWriter.setValue("connection.certreq", true);
            // The local identity joins account, password and remote id; for example, "a", "p" and
            // "r" give "a.p@r".
            settingsWriter.setValue("connection.local_id", mCurrentServer.account + "." + mCurrentServer.password + "@" + mCurrentServer.rsaRemoteId);
            settingsWriter.setValue("connection.remote_id", mCurrentServer.rsaRemoteId);

            // The settings are serialized into the profile string that the daemon uses to start
            // the connection.
            initiate(settingsWriter.serialize());
        } else {
            // If the daemon fails to initialize, a disconnect is queued and the server is cleared.
            updateStatus(STATE_GENERIC_ERROR);
            mCurrentServer = null;
        }
    }

    private void stopCurrentConnection() {
        // Does nothing unless a connection to a server with a host is active.
        if (mCurrentServer == null || TextUtils.isEmpty(mCurrentServer.host)) return;

        // Disconnected is reported before the flag is set, and the flag then hides the
        // CHILD_SA_DOWN reports that come during deinitialization.
        updateStatus(STATE_DISCONNECTED);
        mIsDisconnecting = true;
        SimpleFetcher.disable();
        deinitializeCharon();
        mCurrentServer = null;

        // The blocking packet dropper is stopped only when no next server is pending; when
        // switching servers, it keeps running until the new tunnel is established.
        if (mNextServer == null || TextUtils.isEmpty(mNextServer.host)) {
            mBuilderAdapter.closeBlocking();
        }
    }
}
