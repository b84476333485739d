/*
 * Singleton bridge from view click hooks to the behaviour monitor. The monitor installs its click
 * listener through setClickListener. Each handleOnClick builds a ClickModel stamped with the
 * current time and the view's XPathFinder path, then passes it on with EVENT_CLICK.
 */
package com.quavatro.ingkee.autotrack.monitor.biz;

import android.view.View;

import com.quavatro.ingkee.autotrack.monitor.api.BehaviorMonitor;
import com.quavatro.ingkee.autotrack.monitor.model.ClickModel;

/**
 * Where the injected hooks hand their clicks: each becomes a ClickModel for the monitor's listener.
 */
public class TrackIntegrator {
    public static final int EVENT_CLICK = 0;

    private static final TrackIntegrator sInstance = new TrackIntegrator();

    private volatile BehaviorMonitor.ClickEventListener mClickListener;

    public static TrackIntegrator getInstance() {
        return sInstance;
    }

    /**
     * Returns the same singleton instance.
     */
    public TrackIntegrator getClickInterceptorManager() {
        return this;
    }

    public void setClickListener(BehaviorMonitor.ClickEventListener listener) {
        mClickListener = listener;
    }

    public void handleOnClick(View view) {
        // Reads the volatile field once, so a concurrent setClickListener(null) cannot clear it
        // between the check and the call.
        BehaviorMonitor.ClickEventListener listener = mClickListener;
        // Clicks that arrive before a listener is set are dropped.
        if (view == null || listener == null) {
            return;
        }
        ClickModel clickModel = new ClickModel();
        clickModel.clickTime = System.currentTimeMillis();
        clickModel.simplePath = XPathFinder.getXpath(view);
        listener.onClickEvent(clickModel, EVENT_CLICK);
    }
}
