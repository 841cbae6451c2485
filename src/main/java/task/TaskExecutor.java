/*
 * Creates and caches one fixed-size thread pool per requested thread count. Callers asking for the
 * same count share that pool and its queue.
 */
package task;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * One shared pool per thread count: 1 runs tasks one after another, 5 loads thumbnails.
 */
public final class TaskExecutor {
    private static final TaskExecutor instance = new TaskExecutor();
    private final Map<Integer, Executor> executors = new HashMap<>();

    public static TaskExecutor getInstance() {
        return instance;
    }

    /**
     * Synchronized so that two first calls with the same count cannot create two pools. Pools stay
     * in the map and are never shut down here.
     */
    public synchronized Executor getExecutor(int threads) {
        Executor executor = executors.get(threads);
        if (executor == null) {
            executor = Executors.newFixedThreadPool(threads);
            executors.put(threads, executor);
        }
        return executor;
    }
}
