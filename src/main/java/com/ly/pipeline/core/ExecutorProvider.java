/*
 * Lazily creates one cached thread pool shared by every caller; close interrupts its threads with
 * shutdownNow and forgets it, so the next request builds a fresh pool.
 */
package com.ly.pipeline.core;

import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * description 管道线程池的全局持有者,关闭后再次获取时重新创建
 */
public class ExecutorProvider {
    private static ExecutorService executor;

    static synchronized ExecutorService executor() {
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }
        return executor;
    }

    public static synchronized void close() {
        Optional.ofNullable(executor).ifPresent(ExecutorService::shutdownNow);
        executor = null;
    }
}
