/*
 * Stand-in for the host platform's thread service: a cached pool of daemon threads. Each task runs
 * with the given request context (or the caller's) set on its thread. The start waits for the
 * tasks (awaitAll) before it exits.
 */
package kd.bos.ext.fi.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;

public class ThreadService {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "kd-thread-service");
        t.setDaemon(true);
        return t;
    });

    public static void execute(Runnable task, TaskType type) {
        RequestContext ctx = RequestContext.get();
        POOL.execute(() -> {
            RequestContext.set(ctx);
            try {
                task.run();
            } finally {
                RequestContext.set(null);
            }
        });
    }

    /** Takes no more tasks and waits until those given have ended. */
    public static void awaitAll() throws InterruptedException {
        POOL.shutdown();
        POOL.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
    }

    public static <T> Future<T> submit(Callable<T> task, TaskType type, RequestContext ctx) {
        RequestContext runCtx = ctx != null ? ctx : RequestContext.get();
        return POOL.submit(() -> {
            RequestContext.set(runCtx);
            try {
                return task.call();
            } finally {
                RequestContext.set(null);
            }
        });
    }
}
