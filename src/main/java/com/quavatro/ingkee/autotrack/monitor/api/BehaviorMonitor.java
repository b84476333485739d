/*
 * Contract for watching user behaviour. startMonitor registers one listener for each kind of
 * event: behaviour change, page open together with the previous page, page close, click with an
 * event type, and foreground or background. getPageInfo reads the current page.
 */
package com.quavatro.ingkee.autotrack.monitor.api;

import com.quavatro.ingkee.autotrack.monitor.model.BehaviorModel;
import com.quavatro.ingkee.autotrack.monitor.model.ClickModel;
import com.quavatro.ingkee.autotrack.monitor.model.PageModel;

/**
 * 用户行为监控：页面进出、点击与前后台切换。
 */
public interface BehaviorMonitor {

    /**
     * NewBehaviorMonitorImpl and TrackIntegrator check each listener for null before calling it.
     */
    void startMonitor(BehaviorListener behaviorListener, PageOpenListener pageOpenListener,
                      PageCloseListener pageCloseListener, ClickEventListener clickEventListener,
                      AppBackgroundListener appBackgroundListener);

    /** The page now shown, or null before the first one. */
    PageModel getPageInfo();

    interface BehaviorListener {
        void onBehaviorChange(BehaviorModel behaviorModel);
    }

    interface PageOpenListener {
        void onPageOpenEvent(PageModel pageModel, PageModel pageModelPrevious);
    }

    interface PageCloseListener {
        void onPageCloseEvent(PageModel pageModel);
    }

    interface ClickEventListener {
        void onClickEvent(ClickModel clickModel, int eventType);
    }

    interface AppBackgroundListener {
        /**
         * Called with true when the app goes to the background and with false when it comes back.
         */
        void onAppBackground(boolean isBackground);
    }
}
