// Stand-in for the vendor's thread pool helpers: tasks run on a shared pool of daemon threads, or
// at once on the calling thread when parallelism is off.
package com.xilinx.rapidwright.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class ParallelismTools {
    private static volatile boolean parallel = true;
    private static final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });

    public static boolean getParallel() { return parallel; }

    public static void setParallel(boolean parallel) { ParallelismTools.parallel = parallel; }

    /** Gives a done Future when not parallel. */
    public static Future<?> submit(Runnable task) {
        FutureTask<?> f = new FutureTask<>(task, null);
        if (parallel) pool.execute(f); else f.run();
        return f;
    }

    /**
     * Submits all tasks but the first, calls the first here, and gives all results in task order. A
     * task that no pool thread has started yet is run here as well.
     */
    @SafeVarargs
    public static <T> Deque<T> invokeFirstSubmitRest(Callable<T>... tasks) {
        List<FutureTask<T>> rest = new ArrayList<>();
        for (int i = 1; i < tasks.length; i++) {
            rest.add(new FutureTask<>(tasks[i]));
            if (parallel) pool.execute(rest.get(i - 1));
        }
        Deque<T> results = new ArrayDeque<>();
        try {
            results.add(tasks[0].call());
            for (FutureTask<T> f : rest) {
                f.run();
                results.add(f.get());
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return results;
    }

    public static <T> T joinFirst(Deque<T> results) {
        return results.pollFirst();
    }
}
