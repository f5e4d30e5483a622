/*
 * Dispatches pipeline rounds to the shared pool: open submits a polling loop to that pool, and the
 * loop submits one run for each registered pipeline whose input has items. The running set keeps
 * one pipeline object from running two rounds at once, while distinct instances that share a queue
 * may run side by side. The loop ends when close clears the flag or the pool is shut down.
 */
package com.ly.pipeline.core;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * description 选择器,打开后不断把有输入的管道交给线程池执行一轮,同一管道实例同时只执行一轮
 */
public class Selector {
    private final Set<Pipeline<?, ?>> pipelines = new LinkedHashSet<>();
    private final Set<Pipeline<?, ?>> running = ConcurrentHashMap.newKeySet();
    private volatile boolean open;

    public void register(Pipeline<?, ?> pipeline) {
        pipelines.add(pipeline);
    }

    public void open() {
        open = true;
        ExecutorService executor = ExecutorProvider.executor();
        executor.execute(() -> select(executor));
    }

    public void close() {
        open = false;
    }

    private void select(ExecutorService executor) {
        try {
            while (open) {
                boolean idle = true;
                for (Pipeline<?, ?> pipeline : pipelines) {
                    // add returns false while this pipeline's previous round is unfinished, so the
                    // pipeline is skipped on this pass.
                    if (!pipeline.input().isEmpty() && running.add(pipeline)) {
                        idle = false;
                        executor.execute(() -> {
                            try {
                                pipeline.run();
                            } finally {
                                // Released in finally, so an exception from run cannot leave the
                                // pipeline permanently blocked.
                                running.remove(pipeline);
                            }
                        });
                    }
                }
                // 空闲时短暂等待,避免空转
                if (idle) {
                    TimeUnit.MILLISECONDS.sleep(5);
                }
            }
        } catch (InterruptedException | RejectedExecutionException e) {
            // 线程池已关闭
        }
    }
}
