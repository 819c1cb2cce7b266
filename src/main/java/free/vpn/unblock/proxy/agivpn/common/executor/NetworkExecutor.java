package free.vpn.unblock.proxy.agivpn.common.executor;

@SuppressWarnings({"unused"})
public final class NetworkExecutor {

    public static volatile NetworkExecutor sInstance;
    public final FifoPriorityThreadPoolExecutor executorService;

    // Sizes the pool from the cores available at construction time, never below 1.
    public NetworkExecutor() {
        /*
         * Gets the number of available cores
         * (not always the same as the maximum number of cores)
         */
        int numberOfCores = Math.max(1, Runtime.getRuntime().availableProcessors());
        // The executor gets the core count as its only setting.
        executorService = new
                FifoPriorityThreadPoolExecutor(numberOfCores);
    }
}
