/*
 * Names the current thread for the duration of one task: the name is formatted once at
 * construction with the US locale, and run swaps it in around doWork, restoring the previous name
 * in finally even when doWork throws.
 */
package executors;

import java.util.Locale;

/**
 * A Runnable that sets the thread name, runs, then restores the name.
 */
public abstract class NamedRunnable implements Runnable {
    public final String name;

    public NamedRunnable(String threadNamePattern, Object... args) {
        this.name = format(threadNamePattern, args);
    }

    public static String format(String threadNamePattern, Object... args) {
        return String.format(Locale.US, threadNamePattern, args);
    }

    @Override public final void run() {
        String oldName = Thread.currentThread().getName();
        Thread.currentThread().setName(name);
        try {
            doWork();
        } finally {
            Thread.currentThread().setName(oldName);
        }
    }

    public abstract void doWork();
}
