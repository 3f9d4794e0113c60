/*
 * Shared static pool of exactly five threads over an unbounded queue, so extra tasks wait instead
 * of being rejected; remove only drops tasks that have not started.
 */
package com.quarador.mobile.loaddata.newloaddata;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool {

    private static ThreadPoolExecutor _executor = new ThreadPoolExecutor(5, 5, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    public static void execute(Runnable runnable) {
        _executor.execute(runnable);
    }

    public static void remove(Runnable runnable) {
        _executor.remove(runnable);
    }
}
