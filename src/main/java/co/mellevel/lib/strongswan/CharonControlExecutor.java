/*
 * A lazily created, process-wide single-thread executor. Every task passed to submit runs on one
 * background thread, one at a time, in the order it was submitted.
 */
package co.mellevel.lib.strongswan;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class CharonControlExecutor {
    private static volatile CharonControlExecutor sInstance;

    public static CharonControlExecutor getInstance() {
        if (sInstance == null) {
            synchronized (CharonControlExecutor.class) {
                if (sInstance == null) {
                    sInstance = new CharonControlExecutor();
                }
            }
        }
        return sInstance;
    }

    private final ExecutorService executorService;

    private CharonControlExecutor() {
        // A single worker thread keeps queued connect and disconnect tasks from overlapping.
        executorService = Executors.newSingleThreadExecutor();
    }

    public void submit(Runnable r) {
        executorService.submit(r);
    }
}
