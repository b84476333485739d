/*
 * Plain holder of a page's name and its start, end and stay times.
 */
package com.quavatro.ingkee.autotrack.monitor.model;

public class PageModel {
    public String pageName;
    public long startTime;
    public long endTime;
    public long stayTime;
}
