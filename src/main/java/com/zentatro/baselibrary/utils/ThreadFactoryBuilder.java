/*
 * Thread factory that names each new thread from a fixed prefix plus a counter starting at 1. For
 * the name "io", the threads are "ThreadFactoryBuilder_io_1", then "ThreadFactoryBuilder_io_2".
 */
package com.zentatro.baselibrary.utils;

import java.util.concurrent.ThreadFactory;

public class ThreadFactoryBuilder implements ThreadFactory {
    private String mName;
    private int mCounter;

    public ThreadFactoryBuilder(String name) {
        mName = name;
        mCounter = 1;
    }

    @Override
    public synchronized Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, mName);
        thread.setName("ThreadFactoryBuilder_" + mName + "_" + mCounter++);
        return thread;
    }
}
