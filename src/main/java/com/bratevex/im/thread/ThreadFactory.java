/*
 * Creates one ThreadDispatcher when the class loads and returns that same instance to every
 * caller.
 */
package com.bratevex.im.thread;

public class ThreadFactory {
    private static Dispatcher dispatcher = new ThreadDispatcher();

    public static Dispatcher getThreadDispatcher() {
        return dispatcher;
    }
}
