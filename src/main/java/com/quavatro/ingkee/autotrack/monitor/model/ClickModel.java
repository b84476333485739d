/*
 * Plain holder of one click's time and path text, filled by callers.
 */
package com.quavatro.ingkee.autotrack.monitor.model;

public class ClickModel {
    public long clickTime;
    public String simplePath;
}
