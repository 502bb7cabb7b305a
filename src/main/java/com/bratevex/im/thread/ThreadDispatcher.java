/*
 * Runs tasks on one static ThreadPoolExecutor shared by all instances: 5 core threads, at most 10,
 * extra idle threads stop after 10 seconds, and the queue is bounded at 10.
 */
package com.bratevex.im.thread;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadDispatcher implements Dispatcher {

    private static int defaultPoolSize = 5;
    private static int maximumPoolSize = 10;
    private static int queueSize = 10;
    private static int aliveTime = 10;

    private static ThreadPoolExecutor CONNECTION_EXEC = null;

    static {

        BlockingQueue<Runnable> queue = new
				ArrayBlockingQueue<>(queueSize);
        CONNECTION_EXEC = new ThreadPoolExecutor(defaultPoolSize,
                maximumPoolSize, aliveTime, TimeUnit.SECONDS, queue);
    }

    @Override
    public void process(Runnable proc) {
        // Tasks queue once 5 threads are busy, and more threads start only when the queue is full;
        // with 10 running and 10 queued, execute throws RejectedExecutionException.
        CONNECTION_EXEC.execute(proc);
    }

}
