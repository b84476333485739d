/*
 * Receives UI and lifecycle callbacks through static methods and decides which of them become
 * tracked click events. Fragment lifecycle and dialog show or dismiss calls are handed unchanged
 * to FragmentTracker and DialogTracker. Click-like callbacks for views, list rows, menu items,
 * radio buttons and tabs pass through a filter chain and then reach track, which logs the view and
 * hands it to the click interceptor manager of the TrackIntegrator singleton. Most of these chains
 * first drop nulls, then skip views that AopUtil marks as ignored, then skip repeat clicks that
 * InkeAutoTrackUtils flags.
 */
package com.quavatro.ingkee.autotrack;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.RadioGroup;

import com.quavatro.ingkee.autotrack.monitor.biz.TrackIntegrator;
import com.quavatro.ingkee.autotrack.utils.AopUtil;
import com.quavatro.ingkee.autotrack.utils.AutoTrackLogger;
import com.quavatro.ingkee.autotrack.utils.ViewUtil;
import com.quavatro.ingkee.autotrack.utils.WindowHelper;

/**
 * Holds no state besides the log tag, so calls from any number of callbacks do not interact here.
 */
public class ASMTracker {

    public static final String TAG = "ASMTracker";

    /**
     * The fragment callbacks here, including pause, resume, hidden change and user-visible hint,
     * forward their arguments to FragmentTracker without checks.
     */
    @SuppressWarnings("unused")
    public static void onFragmentViewCreated(Object fragment, View view, Bundle savedInstanceState) {
        FragmentTracker.onFragmentViewCreated(fragment, view, savedInstanceState);
    }

    /**
     * Performs no filtering itself, so every caller must run its own ignore and double-click
     * checks first. Clicks, long clicks and item clicks all end in the same handleOnClick call.
     */
    @SuppressWarnings("unused")
    public static void track(View view) {
        AutoTrackLogger.i(TAG, "track:" + view);
        TrackIntegrator.getInstance().getClickInterceptorManager().handleOnClick(view);
    }

    @SuppressWarnings("unused")
    public static void trackDialog(DialogInterface dialog, int which) {
        AutoTrackLogger.i(TAG, "-------trackDialog dialogInterface 埋点------" + dialog);
    }

    @SuppressWarnings("unused")
    public static void trackDialogDismiss(Object dialog) {
        // Dialog and DialogFragment show and dismiss events are passed to DialogTracker, and the
        // Object parameter types are kept as they are.
        DialogTracker.trackDialogDismiss(dialog);
    }

    @SuppressWarnings("unused")
    public static void trackDialogFragmentDismiss(Object dialogFragment) {
        DialogTracker.trackDialogFragmentDismiss(dialogFragment);
    }

    @SuppressWarnings("unused")
    public static void trackDialogFragmentShow(Object dialogFragment) {
        DialogTracker.trackDialogFragmentShow(dialogFragment);
    }

    @SuppressWarnings("unused")
    public static void trackDialogShow(Object dialog) {
        DialogTracker.trackDialogShow(dialog);
    }

    @SuppressWarnings("unused")
    public static void trackDrawerClosed(View drawerView) {
        AutoTrackLogger.i(TAG, "---trackDrawerClosed--，not implement" + drawerView.getClass().getName());
    }

    @SuppressWarnings("unused")
    public static void trackDrawerOpened(View drawerView) {
        AutoTrackLogger.i(TAG, "---trackDrawerOpened-- not implement" + drawerView.getClass().getName());
    }

    @SuppressWarnings("unused")
    public static void trackExpandableListViewOnChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition) {
        AutoTrackLogger.i(TAG, "-------itemClick埋点------");
        // Null and context checks come first because the later checks dereference both the parent
        // and the row view.
        if (parent == null || view == null) return;
        if (parent.getContext() == null) {
            return;
        }

        // The ignore check is made on the whole list rather than the row, so ignoring the list
        // suppresses every child row.
        if (AopUtil.isViewIgnored(parent)) {
            return;
        }

        if (InkeAutoTrackUtils.isDoubleClick(view)) {
            return;
        }
        // Only the row view is forwarded; the group and child positions are not passed on.
        track(view);
    }

    @SuppressWarnings("unused")
    public static void trackExpandableListViewOnGroupClick(ExpandableListView parent, View view, int groupPosition) {
        if (parent == null || view == null) return;

        if (AopUtil.isViewIgnored(parent)) {
            return;
        }

        if (InkeAutoTrackUtils.isDoubleClick(view)) {
            return;
        }

        // Unlike the child-click path, this logs only after every filter has passed.
        AutoTrackLogger.i(TAG, "-------itemClick埋点------");
        track(view);
    }

    @SuppressWarnings("unused")
    public static void trackFragmentPause(Object object) {
        FragmentTracker.trackFragmentPause(object);
    }

    // Tab selection is currently not tracked.
    @SuppressWarnings("unused")
    public static void trackTabLayoutSelected(Object tabLayout, Object tab) {
    }

    @SuppressWarnings("unused")
    public static void trackFragmentResume(Object object) {
        FragmentTracker.trackFragmentResume(object);
    }

    @SuppressWarnings("unused")
    public static void trackOnHiddenChanged(Object fragment, boolean hidden) {
        FragmentTracker.trackOnHiddenChanged(fragment, hidden);
    }

    @SuppressWarnings("unused")
    public static void trackListView(AdapterView<?> parent, View view, int position) {
        // Ignore is tested on the adapter view, while the double-click check uses the clicked row.
        if (AopUtil.isViewIgnored(parent)) {
            return;
        }

        if (InkeAutoTrackUtils.isDoubleClick(view)) {
            return;
        }

        track(view);
        AutoTrackLogger.i(TAG, "-------itemClick埋点------");
    }

    @SuppressWarnings("unused")
    public static void trackMenuItem(MenuItem menuItem) {
        // Passes a null menu, which the two-argument overload never reads.
        trackMenuItem(null,menuItem);
    }

    @SuppressWarnings("unused")
    public static void trackMenuItem(Object menu, MenuItem menuItem) {
        AutoTrackLogger.i(TAG, "-------trackMenuItem menuItem 埋点------" + menuItem);
        if (menuItem == null) return;
        // Any exception from debouncing or view lookup is printed instead of thrown, so a failure
        // here cannot break the app's menu callback.
        try {
            // Debouncing is keyed on the MenuItem, since its view is only resolved afterwards.
            if (InkeAutoTrackUtils.isDeBounceTrack(menuItem)) {
                return;
            }
            View view = WindowHelper.getClickView(menuItem);
            // Items whose view cannot be resolved are dropped without an event.
            if (view != null) {
                track(view);
            }
        } catch (Exception e) {
            AutoTrackLogger.printStackTrace(e);
        }
    }

    @SuppressWarnings("unused")
    public static void trackRadioButton(CompoundButton compoundButton, boolean isChecked) {
        AutoTrackLogger.i(TAG, "-------trackRadioButton onCheckedChange埋点------" + isChecked);
        if (compoundButton == null) return;

        // Only a change to checked is tracked: moving from button A to button B fires twice, but
        // only B's call gets past this point.
        if (!isChecked) {
            return;
        }

        if (AopUtil.isViewIgnored(compoundButton)) {
            return;
        }
        if (InkeAutoTrackUtils.isDoubleClick(compoundButton)) {
            return;
        }
        track(compoundButton);
    }

    @SuppressWarnings("unused")
    public static void trackRadioGroup(RadioGroup radioGroup, int checkId) {
        // If checkId matches no view in the group, for example after the selection is cleared,
        // this returns null and nothing is tracked.
        View radioButton = radioGroup.findViewById(checkId);
        if (radioButton == null) {
            return;
        }

        // Requiring the pressed state keeps changes made from code, such as check() calls, from
        // being tracked as user clicks.
        if (!radioButton.isPressed()) {
            return;
        }
        if (AopUtil.isViewIgnored(radioButton)) {
            return;
        }
        if (InkeAutoTrackUtils.isDoubleClick(radioButton)) {
            return;
        }

        AutoTrackLogger.i(TAG, "-------trackRadioGroup onCheckedChange埋点------" + radioButton.isPressed());
        // The filters are applied to the chosen button, but the group view is the one that gets
        // reported.
        track(radioGroup);
    }

    @SuppressWarnings("unused")
    public static void trackSetUserVisibleHint(Object fragment, boolean isVisibleToUser) {
        FragmentTracker.trackSetUserVisibleHint(fragment, isVisibleToUser);
    }

    @SuppressWarnings("unused")
    public static void trackTabHost(String tabName) {
        AutoTrackLogger.i(TAG, "-------trackTabHost tabName 埋点------" + tabName);

        // The tab's view is looked up by its name, and an unresolved name ends the call.
        View view = WindowHelper.getClickView(tabName);

        if (view == null) {
            return;
        }

        if (AopUtil.isViewIgnored(view)) {
            return;
        }

        if (InkeAutoTrackUtils.isDoubleClick(view)) {
            return;
        }
        track(view);
    }

    /**
     * A null view is passed on as not pressed, and the two-argument overload ignores it.
     */
    @SuppressWarnings("unused")
    public static void trackViewOnClick(View view) {
        trackViewOnClick(view, view != null && view.isPressed());
    }

    @SuppressWarnings("unused")
    public static void trackViewOnClick(View view, boolean pressed) {
        if (view == null) {
            return;
        }
        if (AopUtil.isViewIgnored(view)) {
            return;
        }

        if (InkeAutoTrackUtils.isDoubleClick(view)) {
            return;
        }

        // ViewUtil.isTrackEvent gets the final say using the pressed flag; the one-argument
        // overload supplies the view's current isPressed value.
        if (!ViewUtil.isTrackEvent(view, pressed)) {
            return;
        }
        track(view);
    }

    @SuppressWarnings("unused")
    public static void trackViewOnLongClick(View view) {
        // Long clicks use the same null, ignore and double-click filters as clicks but skip the
        // isTrackEvent check.
        if (view == null) {
            return;
        }
        if (AopUtil.isViewIgnored(view)) {
            return;
        }

        if (InkeAutoTrackUtils.isDoubleClick(view)) {
            return;
        }

        track(view);
    }
}
