/*
 * Hands work off to lazily created shared executors: a two-thread scheduler for delayed tasks, a
 * light and a heavy pool for background work, and a main-looper Handler for posting to the UI
 * thread. Each one is built on first use and then kept in a static field, so tasks from all
 * callers share the same threads.
 */
package com.velnebex.guidemaster.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 异步处理工具类。
 * 1. 单例调度[scheduledExecutor]
 * 2. 轻量级线程池[workerExecutor]
 * 3. 重量级线程池[heavyExecutor]
 * 4. 主线程Handler[MainHandler]
 *
 */
public final class ThreadUtil {

    private static ScheduledThreadPoolExecutor scheduledExecutor = null;
    private static Handler mainHandler = null;
    private static ExecutorService workerExecutor = null;
    private static ExecutorService heavyExecutor = null;

    /**
     * 以延时定时器形式异步响应特定操作
     *
     * @param delayMillis 延时时间
     * @param runnable Runnable
     */
    public static void scheduleDelayed(long delayMillis, Runnable runnable) {
        if (scheduledExecutor == null) {
            // Two core threads; a task whose delay has ended waits until one of them is free.
            scheduledExecutor = new ScheduledThreadPoolExecutor(2);
        }

        scheduledExecutor.schedule(runnable, delayMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * 轻量级的线程池，用于异步调用
     *
     * @param runnable Runnable
     */
    public static void runInBackground(Runnable runnable) {
        if (workerExecutor == null) {
            // With an unbounded queue the pool does not grow past its 5 core threads. Extra tasks
            // wait in the queue, and the 60 second keep-alive applies only to threads beyond the
            // core.
            workerExecutor = new ThreadPoolExecutor(5, 10, 60, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(), Executors.defaultThreadFactory());
        }

        workerExecutor.execute(runnable);
    }

    /**
     * 重量级的线程池，用于异步调用
     *
     * @param runnable Runnable
     */
    public static void runInHeavyBackground(Runnable runnable) {
        if (heavyExecutor == null) {
            // Same layout as the light pool but with 10 core threads, so up to 10 heavy tasks run
            // at once and the rest queue.
            heavyExecutor = new ThreadPoolExecutor(10, 15, 60, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(), Executors.defaultThreadFactory());
        }

        heavyExecutor.execute(runnable);
    }

    /**
     * 以延时定时器形式异步响应特定操作-[2秒钟延时]
     *
     * @param runnable Runnable
     */
    public static void runOnMainDelayed(Runnable runnable) {
        if (mainHandler == null) {
            // Bound to the main looper, so the handler can be created from any thread and its
            // posts run on the UI thread; runOnMain reuses the same instance.
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.postDelayed(runnable, 2000L);
    }

    /**
     * 以延时定时器形式异步响应特定操作-[无任何延时]
     *
     * @param runnable Runnable
     */
    public static void runOnMain(Runnable runnable) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(runnable);
    }
}
