/*
 * Resolves, for a view or fragment seen by auto-tracking, the hosting Activity and the fragment
 * object that the view belongs to. Fragment lookup reads fragment class names from view tags. When
 * the view itself has no name, it walks up the parent chain, but only if the window's root view
 * carries a fragment-name tag. It then reuses or builds a fragment instance of that class through
 * a shared ten-entry LRU cache. Activity lookup unwraps ContextWrapper chains or reads an Activity
 * stored in a view tag. Failures are logged or swallowed and give null, or true for the ignore
 * check.
 */
package com.quavatro.ingkee.autotrack.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;

import com.quavatro.ingkee.autotrack.R;

import java.lang.reflect.Method;

public class AopUtil {
    public static final String TAG = "AopUtil";
    public static final String SCREEN_NAME = "screen_name";
    public static final String TITLE = "title";
    /**
     * Holds at most ten fragment instances keyed by class name, and is created on the first lookup
     * that finds a name.
     */
    public static LruCache<String, Object> sLruCache;

    public AopUtil() {
    }

    public static Activity getActivityFromContext(Context context, View view) {
        Activity activity = null;
        if (context != null) {
            try {
                if (context instanceof Activity) {
                    activity = (Activity) context;
                } else if (context instanceof ContextWrapper) {
                    // Peels wrappers until an Activity or a non-wrapper base is reached; a
                    // ContextThemeWrapper around an Activity yields the Activity in one step.
                    while (!(context instanceof Activity) && context instanceof ContextWrapper) {
                        ContextWrapper contextWrapper = (ContextWrapper) context;
                        context = contextWrapper.getBaseContext();
                    }

                    if (context instanceof Activity) {
                        activity = (Activity) context;
                    }
                } else {
                    // A context that is neither an Activity nor a wrapper falls back to an
                    // Activity stored in the view's tag, else null.
                    if (view != null) {
                        Object tag = view.getTag(R.id.sensors_analytics_tag_view_activity);
                        if (tag instanceof Activity) {
                            activity = (Activity) tag;
                        }
                    }
                }
            } catch (Exception e) {
                AutoTrackLogger.printStackTrace(e);
            }
        }

        return activity;
    }

    public static Activity getActivityFromFragment(Object fragment) {
        Activity activity = null;

        try {
            // getMethod matches public methods only, inherited ones included, so any fragment type
            // with a public getActivity() works; if there is no such method the exception leaves
            // the result null.
            Method getActivityMethod = fragment.getClass().getMethod("getActivity");
            if (getActivityMethod != null) {
                activity = (Activity) getActivityMethod.invoke(fragment);
            }
        } catch (Exception e) {
            // no accessible getActivity(): no activity
        }

        return activity;
    }


    public static Object getFragmentFromView(View view) {
        return getFragmentFromView(view, null);
    }

    public static boolean isViewIgnored(View view) {
        if (view == null) {
            return true;
        } else {
            try {
                Object tag = view.getTag(R.id.auto_track_tag_view_ignored);
                // Only the string "1" marks a view ignored; any other tag value, or no tag, keeps
                // it tracked.
                return "1".equals(tag);
            } catch (Exception exception) {
                return true;
            }
        }
    }

    public static String traverseParentViewTag(View view) {
        try {
            String fragmentName = null;

            // Starts at the parent, not the view itself, and stops at the first non-empty name or
            // when the parent is no longer a View, such as the root of the hierarchy.
            for (ViewParent parent = view.getParent(); TextUtils.isEmpty(fragmentName) && parent instanceof View; parent = parent.getParent()) {
                fragmentName = (String) ((View) parent).getTag(R.id.auto_track_tag_view_fragment_name);
            }

            return fragmentName;
        } catch (Exception exception) {
            AutoTrackLogger.printStackTrace(exception);
            // Gives null when no ancestor is tagged, but an empty string when a tag read fails.
            return "";
        }
    }

    @SuppressLint({"NewApi"})
    public static Object getFragmentFromView(View view, Activity activity) {
        if (null != view) {
            try {
                String fragmentName = (String) view.getTag(R.id.auto_track_tag_view_fragment_name);
                String secondaryFragmentName = (String) view.getTag(R.id.auto_track_tag_view_fragment_name2);
                // A non-empty second tag overrides the first.
                if (!TextUtils.isEmpty(secondaryFragmentName)) {
                    fragmentName = secondaryFragmentName;
                }

                if (TextUtils.isEmpty(fragmentName)) {
                    if (activity == null) {
                        activity = getActivityFromContext(view.getContext(), view);
                    }

                    if (activity != null) {
                        Window window = activity.getWindow();
                        if (window != null) {
                            View rootView = window.getDecorView().getRootView();
                            Object rootTag = rootView.getTag(R.id.auto_track_tag_view_fragment_name);
                            // The ancestor walk only runs when the window root carries a
                            // fragment-name tag.
                            if (rootTag != null) {
                                fragmentName = traverseParentViewTag(view);
                            }
                        }
                    }
                }

                if (!TextUtils.isEmpty(fragmentName)) {
                    if (sLruCache == null) {
                        sLruCache = new LruCache<>(10);
                    }

                    // Repeated lookups for the same class return the same instance; a name evicted
                    // after ten newer ones gets a fresh instance.
                    Object cachedFragment = sLruCache.get(fragmentName);
                    if (cachedFragment != null) {
                        return cachedFragment;
                    }

                    // The class needs an accessible no-arg constructor; an unknown name or a
                    // failing constructor is logged and null is returned.
                    Object fragment = Class.forName(fragmentName).newInstance();
                    sLruCache.put(fragmentName, fragment);
                    return fragment;
                }
            } catch (Exception e) {
                AutoTrackLogger.printStackTrace(e);
            }
        }

        return null;
    }
}
