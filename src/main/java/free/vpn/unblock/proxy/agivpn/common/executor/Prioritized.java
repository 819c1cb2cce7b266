package free.vpn.unblock.proxy.agivpn.common.executor;

/**
 * Allows the task a priority for order of execution.
 *
 */

@SuppressWarnings({"unused"})
public interface Prioritized {

    /**
     * Get the priority of the current task.
     *
     * @return priority integer
     */
    int getPriority();
}
