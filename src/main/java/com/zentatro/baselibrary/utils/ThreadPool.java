/*
 * Lazily created singleton around a cached thread pool; getInstantiation is synchronized and
 * replaces an instance whose executor has shut down.
 */
package com.zentatro.baselibrary.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 共享线程池。线程按需创建，长时间循环的任务（如等待读卡）不会占住其他任务；
 * stopThreadPool 之后 getInstantiation 会给出一个新的线程池。
 */
public class ThreadPool {
    private static ThreadPool sThreadPool;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool(new ThreadFactoryBuilder("pool"));

    private ThreadPool() {
    }

    public static synchronized ThreadPool getInstantiation() {
        if (sThreadPool == null || sThreadPool.mExecutor.isShutdown()) {
            sThreadPool = new ThreadPool();
        }
        return sThreadPool;
    }

    public void addTask(Runnable runnable) {
        mExecutor.execute(runnable);
    }

    public void stopThreadPool() {
        // shutdownNow interrupts running tasks and drops queued ones. A reference kept to this
        // instance then rejects new tasks, so callers must call getInstantiation again.
        mExecutor.shutdownNow();
    }
}
