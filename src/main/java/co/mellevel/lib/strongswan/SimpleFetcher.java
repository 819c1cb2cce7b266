package co.mellevel.lib.strongswan;

/**
 * Gate for the fetches charon makes while a connection is set up (certificate revocation lists,
 * OCSP): open from the start of a connection until it is torn down.
 */
public final class SimpleFetcher {
    private static volatile boolean enabled;

    public static void enable() {
        enabled = true;
    }

    public static void disable() {
        enabled = false;
    }
}
