/*
 * Static hooks for dialog and DialogFragment show and dismiss events. Each one logs the object's
 * class name and passes the object to the shared DialogHelper, and both kinds go through the same
 * showDialog or dismissDialog.
 */
package com.quavatro.ingkee.autotrack;

import com.quavatro.ingkee.autotrack.monitor.utils.DialogHelper;
import com.quavatro.ingkee.autotrack.utils.AutoTrackLogger;

/**
 * Describe  弹窗曝光和弹出的事件
 */
public class DialogTracker {
    public static final String TAG = "DialogTracker";

    //弹窗显示事件
    public static void trackDialogShow(Object dialog) {
        // The argument must be non-null, since its class is read for the log before the object is
        // forwarded.
        AutoTrackLogger.i(TAG, "---trackDialogShow--" + dialog.getClass().getName());
        DialogHelper.getInstance().showDialog(dialog);
    }

    //弹窗关闭事件
    public static void trackDialogDismiss(Object dialog) {
        AutoTrackLogger.i(TAG, "---trackDialogDismiss--" + dialog.getClass().getName());
        DialogHelper.getInstance().dismissDialog(dialog);
    }

    //DialogFragment 关闭事件
    public static void trackDialogFragmentDismiss(Object dialogF) {
        AutoTrackLogger.i(TAG, "---trackDialogFragmentDismiss--" + dialogF.getClass().getName());
        DialogHelper.getInstance().dismissDialog(dialogF);
    }

    //DialogFragment 显示事件
    public static void trackDialogFragmentShow(Object dialogF) {
        AutoTrackLogger.i(TAG, "---trackDialogFragmentShow--" + dialogF.getClass().getName());
        DialogHelper.getInstance().showDialog(dialogF);
    }
}
