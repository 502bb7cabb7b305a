/*
 * Hands a Runnable to some executor so it runs away from the calling code.
 */
package com.bratevex.im.thread;

public interface Dispatcher {

    public void process(Runnable proc);
}
