/*
 * Turns activity lifecycle callbacks into page and foreground events. startMonitor stores the
 * listeners, seeds the started-activity count, hands the click listener to TrackIntegrator and
 * registers itself on the Application. A resume creates the current page and records it in
 * BehaviorInfoManager. A pause closes that page, computes its stay time and keeps it as the last
 * page for the next open event. The started-activity counter reports only its 0-to-1 and 1-to-0
 * transitions.
 */
package com.quavatro.ingkee.autotrack.monitor.impl;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.quavatro.ingkee.autotrack.AutoTrackManager;
import com.quavatro.ingkee.autotrack.monitor.api.BehaviorMonitor;
import com.quavatro.ingkee.autotrack.monitor.biz.BehaviorInfoManager;
import com.quavatro.ingkee.autotrack.monitor.biz.TrackIntegrator;
import com.quavatro.ingkee.autotrack.monitor.model.BehaviorModel;
import com.quavatro.ingkee.autotrack.monitor.model.PageModel;

import lifecycle.AppForegroundTracker;

/**
 * Pages and foreground state from the Application's activity callbacks: a resumed Activity opens a
 * page, a paused one closes it; the first start after all were stopped is the foreground, the last
 * stop the background. Clicks come from TrackIntegrator.
 */
public class NewBehaviorMonitorImpl implements BehaviorMonitor, Application.ActivityLifecycleCallbacks {

    private BehaviorListener mBehaviorListener;
    private PageOpenListener mPageOpenListener;
    private PageCloseListener mPageCloseListener;
    private AppBackgroundListener mAppBackgroundListener;

    /**
     * Set between a resume and the following pause and null otherwise; mLastPage is the page
     * closed most recently and is passed as the previous page at the next open.
     */
    private volatile PageModel mCurPage;
    private PageModel mLastPage;
    /**
     * Activities started minus activities stopped; 0 means the app is in the background.
     */
    private int mStartedCount;

    @Override
    public void startMonitor(BehaviorListener behaviorListener, PageOpenListener pageOpenListener,
                             PageCloseListener pageCloseListener, ClickEventListener clickEventListener,
                             AppBackgroundListener appBackgroundListener) {
        mBehaviorListener = behaviorListener;
        mPageOpenListener = pageOpenListener;
        mPageCloseListener = pageCloseListener;
        mAppBackgroundListener = appBackgroundListener;
        // Activities already started before the monitor count too.
        mStartedCount = Math.max(AppForegroundTracker.getStartedCount(), 0);
        TrackIntegrator.getInstance().setClickListener(clickEventListener);
        Context context = AutoTrackManager.getInstance().getContext();
        // When the context is not an Application, no lifecycle callbacks are registered, so only
        // clicks get reported.
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public PageModel getPageInfo() {
        // Between a pause and the next resume, the last closed page is returned.
        return mCurPage != null ? mCurPage : mLastPage;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The post-increment compares the old value, so only the start from 0 to 1 reports the
        // foreground; with a count seeded at 2, the next start reports nothing.
        if (mStartedCount++ == 0 && mAppBackgroundListener != null) {
            mAppBackgroundListener.onAppBackground(false);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        PageModel page = new PageModel();
        page.pageName = activity.getClass().getName();
        page.startTime = System.currentTimeMillis();
        mCurPage = page;
        BehaviorModel behaviorModel = new BehaviorModel();
        behaviorModel.pageModel = page;
        BehaviorInfoManager.getInstance().setCurBehaviorModel(behaviorModel);
        if (mPageOpenListener != null) {
            // The previous page is the one closed at the last pause, or null for the first page.
            mPageOpenListener.onPageOpenEvent(page, mLastPage);
        }
        if (mBehaviorListener != null) {
            mBehaviorListener.onBehaviorChange(behaviorModel);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        PageModel page = mCurPage;
        // A pause with no open page, such as one that comes before the monitor has seen any
        // resume, is ignored.
        if (page == null) {
            return;
        }
        page.endTime = System.currentTimeMillis();
        // For example, a start of 1000 and an end of 4500 give a stay of 3500 ms.
        page.stayTime = page.endTime - page.startTime;
        mLastPage = page;
        mCurPage = null;
        if (mPageCloseListener != null) {
            mPageCloseListener.onPageCloseEvent(page);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The check for a positive count keeps it from going negative when an activity started
        // before monitoring stops; only the step from 1 to 0 reports the background.
        if (mStartedCount > 0 && --mStartedCount == 0 && mAppBackgroundListener != null) {
            mAppBackgroundListener.onAppBackground(true);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
