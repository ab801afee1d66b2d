/*
 * Wraps the default thread factory so each created thread gets a fixed daemon flag and a numbered
 * name.
 */
package app.concurrent;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory {
    private final ThreadFactory delegate;
    private final boolean daemon;
    private final String namePrefix;
    private final AtomicInteger threadCounter;

    public NamedThreadFactory(String namePrefix, boolean daemon) {
        this.delegate = Executors.defaultThreadFactory();
        this.threadCounter = new AtomicInteger(1);
        this.namePrefix = namePrefix;
        this.daemon = daemon;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = delegate.newThread(runnable);
        thread.setDaemon(daemon);
        // getAndIncrement is atomic, so concurrent callers get distinct numbers starting at 1:
        // prefix "io" gives io-1, then io-2.
        thread.setName(namePrefix + "-" + threadCounter.getAndIncrement());
        return thread;
    }

}
