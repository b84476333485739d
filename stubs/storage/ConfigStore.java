// Stand-in for the Alipay security SDK's internal config reader (called by com.alipay.apmobilesecuritysdk.f.a),
// which is not on Maven Central.
package storage;

import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A named config is kept in the system property of that name, else in the external file
 * {@code .SystemConfig/<name>}: the two places {@code a.a(name, key, value)} writes.
 */
public final class ConfigStore {
    private ConfigStore() {
    }

    public static String read(String name) throws Exception {
        String value = System.getProperty(name);
        if (value != null && !value.trim().isEmpty()) {
            return value;
        }
        if (!StorageCheck.isExternalStorageUsable()) {
            return null;
        }
        File file = new File(Environment.getExternalStorageDirectory(), ".SystemConfig" + File.separator + name);
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
    }
}
