/*
 * Holds shared static executors that are built when the class loads: a bounded general pool, an
 * unbounded cached pool, a single-thread scheduler and a single-thread executor. The two
 * ThreadPoolExecutors share one thread factory, so their threads are numbered from one counter.
 */
package com.dalmevia.kds.global.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程池管理器
 */
public final class ThreadPoolManager {

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Worked sizes: with 4 CPUs the core size is 5 and the maximum is 9. With 1 CPU the core size
     * is 3 and the maximum is 5.
     */
    private static final int CORE_POOL_SIZE = Math.max(CPU_COUNT + 1, 3);
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT > 1 ? CPU_COUNT * 2 + 1 : 5;
    private static final long KEEP_ALIVE = 1L;

    /**
     * A ThreadPoolExecutor adds threads beyond the core size only when this queue is full. With 4
     * CPUs, 5 running tasks plus 128 queued plus 4 extra threads fit, and a 138th concurrent task
     * is rejected.
     */
    private static final BlockingQueue<Runnable> WORK_QUEUE = new LinkedBlockingQueue<>(128);

    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            // Threads are named "Thread #1", "Thread #2" and so on, counted across both pools that
            // use this factory.
            Thread thread = new Thread(runnable, "Thread #" + mCount.getAndIncrement());
            thread.setPriority(Thread.NORM_PRIORITY);
            return thread;
        }
    };

    /**
     * DiscardPolicy drops rejected tasks silently, without throwing. Threads above the core size
     * exit after one idle second.
     */
    public static final ExecutorService EXECUTOR = new ThreadPoolExecutor(
            CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, WORK_QUEUE, THREAD_FACTORY, new ThreadPoolExecutor.DiscardPolicy()
    );

    /**
     * A SynchronousQueue holds no tasks, so each submit either goes to an idle thread or starts a
     * new one. Idle threads above the core size exit after 60 seconds.
     */
    public static final ExecutorService CACHED_EXECUTOR = new ThreadPoolExecutor(
            CORE_POOL_SIZE, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<>(), THREAD_FACTORY, new ThreadPoolExecutor.DiscardOldestPolicy()
    );

    /**
     * This executor and SINGLE_EXECUTOR use the library's default thread factory, not
     * THREAD_FACTORY.
     */
    public static final ScheduledExecutorService SCHEDULED_EXECUTOR = Executors.newSingleThreadScheduledExecutor();

    public static final ExecutorService SINGLE_EXECUTOR = Executors.newSingleThreadExecutor();

}
