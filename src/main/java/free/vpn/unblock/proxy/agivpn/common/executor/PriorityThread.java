/*
 * A thread that, once started, sets its own Android scheduling priority to background inside run
 * and then runs the given task.
 */
package free.vpn.unblock.proxy.agivpn.common.executor;

import android.os.Process;

/**
 * 以后台优先级运行的线程
 *
 */
public final class PriorityThread extends Thread {

    public PriorityThread(Runnable runnable, String name) {
        super(runnable, name);
    }

    @Override
    public final void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        super.run();
    }
}
