package com.quavatro.ingkee.autotrack.utils;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import lifecycle.AppForegroundTracker;

/** Finds the view behind a menu item or a tab in the current Activity's window. */
public class WindowHelper {

    /** An action-bar menu item's view carries the item id. */
    public static View getClickView(MenuItem menuItem) {
        View decor = decorView();
        // Null when there is no current Activity, no window, a null item, or no view with that
        // item id.
        return decor == null || menuItem == null ? null : decor.findViewById(menuItem.getItemId());
    }

    /** The current tab's view of the TabHost whose current tab has this tag. */
    public static View getClickView(String tabName) {
        // Searches the decor tree depth first, and the first match wins; a null decor view finds
        // nothing.
        TabHost tabHost = findTabHost(decorView(), tabName);
        return tabHost == null ? null : tabHost.getCurrentTabView();
    }

    private static View decorView() {
        Activity activity = AppForegroundTracker.getInstance().getCurrentActivity();
        return activity == null || activity.getWindow() == null ? null : activity.getWindow().getDecorView();
    }

    private static TabHost findTabHost(View view, String tabName) {
        // Matches only on the current tab's tag, so a TabHost showing another tab is passed over;
        // a null tabName matches nothing.
        if (view instanceof TabHost && tabName != null && tabName.equals(((TabHost) view).getCurrentTabTag())) {
            return (TabHost) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TabHost found = findTabHost(group.getChildAt(i), tabName);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
