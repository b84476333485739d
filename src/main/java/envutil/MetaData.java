package envutil;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the application's manifest meta-data.
 */
public class MetaData {

    /**
     * Returns the application's meta-data, or an empty Bundle when there is none; never null.
     */
    public static Bundle load(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                return info.metaData;
            }
        } catch (PackageManager.NameNotFoundException e) {
            EnvLog.error("MetaData", "can't read meta-data: " + e);
        }
        return new Bundle();
    }
}
