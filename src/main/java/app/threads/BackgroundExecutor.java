/*
 * A single shared instance hands tasks to a cached thread pool. The pool's factory gives each new
 * thread minimum priority. A cached pool creates threads as needed and reuses idle ones, so the
 * number of threads is not capped.
 */
package app.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs tasks on a cached pool of lowest-priority threads.
 */
@SuppressWarnings("unused")
public final class BackgroundExecutor {
    
    public static final BackgroundExecutor INSTANCE = new BackgroundExecutor();
    
    private static final ThreadFactory threadFactory = BackgroundExecutor::newThread;
    
    private static final ExecutorService executor = Executors.newCachedThreadPool(threadFactory);
    
    private BackgroundExecutor() {
    }
    
    private static final Thread newThread(Runnable runnable) {
        final Thread thread = new Thread(runnable);
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    }
    
    /**
     * Returns at once; the task later runs on a pool thread.
     */
    public final void execute(Runnable task) {
        executor.execute(task);
    }
}
