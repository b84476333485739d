package r0;

import android.content.Context;
import android.os.Process;

/**
 * Permission check for this process.
 */
public class PermissionCheck {

    /**
     * Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for permission.
     */
    public static int checkSelfPermission(Context context, String permission) {
        // Checks against this process's own pid and uid, not against an IPC caller.
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
