package com.caldevel.updata.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 
 * 功能：线程池初始化<br>
 */
public class ThreadPoolUtils {

	private static ExecutorService threadPool;

	/**
	 * 线程池初始化
	 * 
	 * @return threadPool
	 */
	public static ExecutorService initThreadPool() {
		// The second null check under the lock makes concurrent first callers share a single
		// cached pool rather than each creating one.
		if (threadPool == null) {
			synchronized (ThreadPoolUtils.class) {
				if (threadPool == null) {
					threadPool = Executors.newCachedThreadPool();
				}
			}
		}
		return threadPool;
	}

}
