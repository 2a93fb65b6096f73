/*
 * Keeps one lazily created process-wide pool whose single worker runs serial tasks in the order
 * they were added. stopThreadPool shuts the worker down and clears the shared reference, so the
 * next getInstantiation builds a fresh pool. A caller still holding the old pool gets
 * RejectedExecutionException from addSerialTask.
 */
package com.gartevo.plugin.printer.libs;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 所有打印机模块共用的线程池：串行任务在后台逐个按加入顺序执行
 */
public class ThreadPool {

    private static ThreadPool threadPool;

    private final ExecutorService serialExecutor = Executors.newSingleThreadExecutor();

    private ThreadPool() {
    }

    /**
     * 取得共用的线程池，已停止时新建一个
     */
    public static synchronized ThreadPool getInstantiation() {
        if (threadPool == null) {
            threadPool = new ThreadPool();
        }
        return threadPool;
    }

    public void addSerialTask(Runnable task) {
        serialExecutor.execute(task);
    }

    public void stopThreadPool() {
        serialExecutor.shutdown();
        synchronized (ThreadPool.class) {
            // The reference is cleared only when it still points at this instance, so stopping a
            // pool that was already replaced leaves the newer one in place.
            if (threadPool == this) {
                threadPool = null;
            }
        }
    }
}
