/*
 * Creates threads named by a prefix and a counter from 1, such as "io-1" and "io-2". It keeps them
 * in a list guarded by its own lock, so getRunningThreads can report which of them are still
 * alive.
 */
package com.calvodex.dataengine.commons.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names its threads "<prefix>-<n>" and remembers them, so the ones still alive after a pool is shut
 * down can be listed.
 */
public class CommonThreadFactory implements ThreadFactory {

    private final String namePrefix;
    private final AtomicInteger threadNumber = new AtomicInteger(1);
    private final List<Thread> threads = new ArrayList<>();

    public CommonThreadFactory(String namePrefix) {
        this.namePrefix = namePrefix;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, namePrefix + "-" + threadNumber.getAndIncrement());
        synchronized (threads) {
            // Pruning finished threads at each creation keeps the list from growing as a pool
            // replaces its threads.
            threads.removeIf(t -> t.getState() == Thread.State.TERMINATED);
            threads.add(thread);
        }
        return thread;
    }

    public List<Thread> getRunningThreads() {
        List<Thread> running = new ArrayList<>();
        synchronized (threads) {
            for (Thread thread : threads) {
                // isAlive is false for a thread that has not been started yet, so such threads are
                // left out.
                if (thread.isAlive()) {
                    running.add(thread);
                }
            }
        }
        return running;
    }
}
