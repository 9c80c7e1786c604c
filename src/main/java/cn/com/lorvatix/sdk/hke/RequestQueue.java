/*
 * Serializes native work. Callers add tasks to an unbounded blocking queue, and one daemon worker
 * started by start() takes them in arrival order. For each task it calls verify, then
 * ConnectionApi.execute, then the matching deliver method. Cancelling only sets a flag: a task
 * still queued is skipped when taken, and a running one finishes but delivers nothing. The worker
 * leaves its loop only when take() is interrupted.
 */
package cn.com.lorvatix.sdk.hke;

import cn.com.lorvatix.sdk.hke.util.Constants;
import cn.com.lorvatix.sdk.hke.util.LogSettings;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs the tasks one after another on a worker thread and hands their results to the listeners
 * on that thread.
 */
class RequestQueue {
    private final ConnectionApi connection;
    private final LinkedBlockingQueue<RequestTask> queue = new LinkedBlockingQueue<>();
    /**
     * Holds the task between take and delivery. It is volatile because cancel reads it from caller
     * threads.
     */
    private volatile RequestTask current;
    private Thread worker;

    RequestQueue(ConnectionApi connection) {
        this.connection = connection;
    }

    /**
     * Synchronized and null-checked, so repeated calls start only one worker. Tasks added before
     * the first call wait in the queue.
     */
    synchronized void start() {
        if (worker == null) {
            worker = new Thread(this::loop, "hke-request-queue");
            worker.setDaemon(true);
            worker.start();
        }
    }

    RequestTask add(RequestTask task) {
        queue.add(task);
        return task;
    }

    /**
     * Compares with tag.equals, so tag must be non-null here. Tasks whose own tag is null never
     * match.
     */
    void cancel(String tag) {
        for (RequestTask task : queue) {
            if (tag.equals(task.getTag())) {
                task.cancel();
            }
        }
        RequestTask running = current;
        if (running != null && tag.equals(running.getTag())) {
            running.cancel();
        }
    }

    void cancelAll() {
        for (RequestTask task : queue) {
            task.cancel();
        }
        RequestTask running = current;
        if (running != null) {
            running.cancel();
        }
    }

    @SuppressWarnings("unchecked")
    private void loop() {
        while (true) {
            RequestTask task;
            try {
                task = queue.take();
            } catch (InterruptedException e) {
                return;
            }
            // A task cancelled while still queued is dropped here, so its verify and run never
            // execute.
            if (task.isCanceled()) {
                continue;
            }
            current = task;
            long start = System.nanoTime();
            TaskResult result = null;
            HKEException error = null;
            try {
                task.verify();
                result = connection.execute(task);
            } catch (HKEException e) {
                error = e;
            } catch (RuntimeException e) {
                // Runtime failures from verify or execute are wrapped as UNKNOWN_ERROR, so the
                // error listener still receives an HKEException.
                error = new HKEException(Constants.UNKNOWN_ERROR, e);
            }
            try {
                if (error != null) {
                    // Elapsed nanoseconds become whole milliseconds, e.g. 2,500,000 ns gives 2 ms.
                    // The time is recorded only on the error path.
                    error.setNetworkTimeMs((System.nanoTime() - start) / 1000000L);
                    task.deliverError(error);
                } else {
                    task.deliverResult(result);
                }
            } catch (RuntimeException e) {
                // A listener's failure must not stop the worker.
                LogSettings.Logger.error(RequestQueue.class, "listener failed: " + e);
            } finally {
                // Cleared even when a listener throws, so a later cancel does not reach a task
                // that has already been delivered.
                current = null;
            }
        }
    }
}
