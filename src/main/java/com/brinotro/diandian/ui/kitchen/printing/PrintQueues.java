package com.brinotro.diandian.ui.kitchen.printing;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Per-key job queues. The static helpers take the map as a parameter, so the same code serves both
 * jobsByKey and urgentJobsByKey.
 */
public final class PrintQueues {
    public final ConcurrentHashMap<String, LinkedBlockingQueue<PrintTask>> jobsByKey =
            new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, LinkedBlockingQueue<PrintTask>> urgentJobsByKey =
            new ConcurrentHashMap<>();

    // Waits up to one second for a job when waitPrinting is set, otherwise returns at once.
    static PrintTask takeJob(ConcurrentHashMap<String, LinkedBlockingQueue<PrintTask>> jobsByKey,
                             String key, boolean waitPrinting) throws InterruptedException {
        // Returns null when the key has no queue yet, and also when the poll finds nothing or
        // times out.
        LinkedBlockingQueue<PrintTask> queue = jobsByKey.get(key);
        if (queue != null) {
            if (waitPrinting) {
                return queue.poll(1, TimeUnit.SECONDS);
            }
            return queue.poll();
        }
        return null;
    }

    /**
     * Creates the key's queue on first use. The queue is unbounded, so put does not block and the
     * result is always true.
     */
    static boolean offerJob(ConcurrentHashMap<String, LinkedBlockingQueue<PrintTask>> jobsByKey,
                            String key, PrintTask job) throws InterruptedException {
        LinkedBlockingQueue<PrintTask> queue = jobsByKey.get(key);
        if (queue == null) {
            jobsByKey.putIfAbsent(key, new LinkedBlockingQueue<PrintTask>());
            queue = jobsByKey.get(key);
        }
        queue.put(job);
        return true;
    }
}
