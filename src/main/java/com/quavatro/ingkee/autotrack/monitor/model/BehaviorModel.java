/*
 * Wraps one PageModel in a public field, null until a caller sets it.
 */
package com.quavatro.ingkee.autotrack.monitor.model;

public class BehaviorModel {
    public PageModel pageModel;
}
