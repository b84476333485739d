/*
 * Start/stop contract for a monitor, plus a check for whether it runs.
 */
package com.quavatro.ingkee.tracker.monitor.base;

public interface Monitor {
    boolean isWorking();

    void startMonitor();

    void stopMonitor();
}
