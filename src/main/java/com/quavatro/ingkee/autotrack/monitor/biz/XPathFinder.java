/*
 * Builds a text path for a view by climbing its parents to the root and putting the Activity's
 * class name in front.
 */
package com.quavatro.ingkee.autotrack.monitor.biz;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.quavatro.ingkee.autotrack.utils.AopUtil;

/**
 * 点击路径：Activity 类名，再从根到控件每层 "类名[在父布局中的序号]"，以 "/" 相连。
 */
public class XPathFinder {

    public static String getXpath(View view) {
        if (view == null) {
            return "";
        }
        StringBuilder path = new StringBuilder();
        View child = view;
        ViewParent parent = view.getParent();
        // Each level is prepended, so the root ends up first. For example, a Button at index 2 in
        // a LinearLayout at index 0 of a FrameLayout root gives
        // FrameLayout/LinearLayout[0]/Button[2].
        while (parent instanceof ViewGroup) {
            path.insert(0, "/" + child.getClass().getSimpleName() + "[" + ((ViewGroup) parent).indexOfChild(child) + "]");
            child = (View) parent;
            parent = child.getParent();
        }
        // The topmost view gets no index, because its parent is not a ViewGroup.
        path.insert(0, child.getClass().getSimpleName());
        Activity activity = AopUtil.getActivityFromContext(view.getContext(), view);
        // When no Activity is found, the path starts at the root view's simple name.
        if (activity != null) {
            path.insert(0, activity.getClass().getName() + "/");
        }
        return path.toString();
    }
}
