/*
 * Lazily creates one shared cached thread pool and runs submitted tasks on it. The pool adds
 * threads as tasks need them, and this class offers no shutdown.
 */
package com.teldaza.hellohsk.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolUtil {
	private static ThreadPoolUtil instance;
	private ExecutorService pool = Executors.newCachedThreadPool();

	/**
	 * Synchronized so that two first callers can't each build their own instance and pool.
	 */
	public static synchronized ThreadPoolUtil getInstance() {
		if (instance == null) {
			instance = new ThreadPoolUtil();
		}
		return instance;
	}

	public void execute(Runnable task) {
		pool.execute(task);
	}
}
