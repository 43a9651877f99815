/*
 * Lazily creates two shared executors: a cached pool for concurrent tasks and a single-thread
 * executor that runs tasks one at a time in submission order. Both fields are volatile and are
 * created under a class lock with a second null check, so concurrent first calls build only one of
 * each.
 */
package com.caldevel.updata.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 线程池的单例类
 * */
public class ThreadPoolUtils {

    /**
     * Shared by parallelExecute and initThreadPool; whichever runs first creates it.
     */
    private static volatile ExecutorService threadPool;
    private static volatile ExecutorService singleThread;

    /**并发线程池*/
    public static void parallelExecute(Runnable runnable){
        if (threadPool == null){
            synchronized (ThreadPoolUtils.class){
                if (threadPool == null)
                    threadPool = Executors.newCachedThreadPool();
            }
        }
        threadPool.execute(runnable);
    }

    /**单线程池*/
    public static void singleExecute(Runnable runnable){
        if (singleThread == null){
            synchronized (ThreadPoolUtils.class){
                if (singleThread == null)
                    singleThread = Executors.newSingleThreadExecutor();
            }
        }
        singleThread.execute(runnable);
    }

    /**
     * 线程池初始化
     *
     * @return threadPool
     */
    public static ExecutorService initThreadPool() {
        if (threadPool == null) {
            synchronized (ThreadPoolUtils.class) {
                if (threadPool == null) {
                    threadPool = Executors.newCachedThreadPool();
                }
            }
        }
        // Hands callers the same pool parallelExecute uses, e.g. for submit or shutdown.
        return threadPool;
    }
}
