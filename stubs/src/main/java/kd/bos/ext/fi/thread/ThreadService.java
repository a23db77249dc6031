/*
 * Stand-in for the host platform: the finance thread service. The task runs at once on the
 * calling thread under the given request context, so what it does is part of the call's result.
 */
package kd.bos.ext.fi.thread;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThreadService {
    private static final Log logger = LogFactory.getLog(ThreadService.class);

    public static void execute(Runnable task, TaskType type, RequestContext ctx) {
        RequestContext caller = RequestContext.get();
        if (ctx != null) {
            RequestContext.set(ctx);
        }
        try {
            task.run();
        } catch (RuntimeException e) {
            // A background task's failure never reaches the caller.
            logger.error("task " + type + " failed", e);
        } finally {
            RequestContext.set(caller);
        }
    }

    /**
     * Runs the task at once on the calling thread under the given request context and answers a
     * completed future with its result, or with its failure (thrown by get as an ExecutionException).
     */
    public static <T> java.util.concurrent.Future<T> submit(java.util.concurrent.Callable<T> task, TaskType type,
            RequestContext ctx) {
        RequestContext caller = RequestContext.get();
        if (ctx != null) {
            RequestContext.set(ctx);
        }
        java.util.concurrent.FutureTask<T> future = new java.util.concurrent.FutureTask<>(task);
        try {
            future.run();
        } finally {
            RequestContext.set(caller);
        }
        return future;
    }
}
