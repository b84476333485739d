// Stand-in for the Alipay security SDK's internal storage check (called by com.alipay.apmobilesecuritysdk.f.a),
// which is not on Maven Central.
package storage;

import android.os.Environment;

public final class StorageCheck {
    private StorageCheck() {
    }

    /** True when external storage is mounted for reading and writing. */
    public static boolean isExternalStorageUsable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
