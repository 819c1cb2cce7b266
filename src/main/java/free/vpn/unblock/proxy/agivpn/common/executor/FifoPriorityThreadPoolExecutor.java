/*
 * Runs submitted tasks on poolSize threads and queues the rest by priority. newTaskFor wraps each
 * submitted task in a LoadTask stamped with its priority and a rising sequence number. LoadTask's
 * compareTo sets the order the queue hands tasks out.
 */
package free.vpn.unblock.proxy.agivpn.common.executor;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A fixed pool of background-priority threads that takes queued tasks by priority (a
 * {@link Prioritized} task's, 0 for any other; lower runs first) and, at equal priority, in the
 * order they were submitted.
 */
public final class FifoPriorityThreadPoolExecutor extends ThreadPoolExecutor {
    private final AtomicInteger ordering = new AtomicInteger();

    public FifoPriorityThreadPoolExecutor(int poolSize) {
        // Core and maximum sizes are equal and the queue is unbounded, so extra tasks wait in the
        // queue rather than adding threads.
        super(poolSize, poolSize, 0, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<>(),
                runnable -> new PriorityThread(runnable, "fifo-priority-thread"));
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
        // getAndIncrement gives each task a distinct, increasing order number, which breaks ties
        // between equal priorities.
        return new LoadTask<>(runnable, value, priorityOf(runnable), ordering.getAndIncrement());
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
        return new LoadTask<>(callable, priorityOf(callable), ordering.getAndIncrement());
    }

    private static int priorityOf(Object task) {
        return task instanceof Prioritized ? ((Prioritized) task).getPriority() : 0;
    }

    static final class LoadTask<T> extends FutureTask<T> implements Comparable<LoadTask<?>> {
        private final int priority;
        private final int order;

        LoadTask(Runnable runnable, T result, int priority, int order) {
            super(runnable, result);
            this.priority = priority;
            this.order = order;
        }

        LoadTask(Callable<T> callable, int priority, int order) {
            super(callable);
            this.priority = priority;
            this.order = order;
        }

        @Override
        public int compareTo(LoadTask<?> other) {
            int result = Integer.compare(priority, other.priority);
            // For example, with priorities 0 and -1 the -1 task runs first; two priority-0 tasks
            // with orders 7 and 8 run 7 first.
            return result != 0 ? result : Integer.compare(order, other.order);
        }
    }
}
