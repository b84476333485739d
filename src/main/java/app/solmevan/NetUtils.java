/*
 * Static helpers for network evaluation: a connectivity check that leans towards reporting
 * "connected", two-decimal number formatting, and a size-capped queue append.
 */
package app.solmevan;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import java.text.DecimalFormat;
import java.util.concurrent.ConcurrentLinkedQueue;

import androidx.annotation.Nullable;

public class NetUtils {
    /**
     * 检测是否有网络连接
     * @return 无法判断时返回 true
     */
    public static boolean isNetworkConnected(@Nullable Context context) {
        if (context == null) {
            // 不接受为 null 的 context
            throw new IllegalArgumentException("context can not be null.");
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            NetLog.logError("connectivityManager is null.");
            // 这里不认为是网络故障
            return true;
        }
        try {
            // On API 23 and later, only a network with the validated capability counts. A missing
            // active network or missing capabilities returns false here, unlike the older branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network network = manager.getActiveNetwork();
                NetworkCapabilities capabilities = null;
                if (network != null) {
                    capabilities = manager.getNetworkCapabilities(network);
                }
                if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    return true;
                }
                return false;
            } else {
                // Before API 23, the network must be both connected and available.
                NetworkInfo info = manager.getActiveNetworkInfo();
                if (info != null) {
                    return info.isConnected() && info.isAvailable();
                }
                // 这里不认为是网络故障
                return true;
            }
        } catch (Throwable throwable) {
            // Any throwable is printed and falls through to the true result below.
            throwable.printStackTrace();
        }
        // 这里不认为是网络故障
        return true;
    }

    /**
     * Created on the first formatDouble call and reused by later calls.
     */
    public static DecimalFormat decimalFormat;

    public static String formatDouble(double num) {
        try {
            if (decimalFormat == null) {
                // The pattern "#0.00" always gives two decimals and at least one integer digit,
                // for example 3.14159 gives "3.14" and 0.5 gives "0.50".
                decimalFormat = new DecimalFormat("#0.00");
            }
            return decimalFormat.format(num);
        } catch (Exception e) {
            // If formatting throws, the result falls back to the plain Double text.
            return String.valueOf(num);
        }
    }

    /**
     * Drops the oldest element before adding when the queue is full: with max 3, [a, b, c] plus d
     * gives [b, c, d]. A null item, a null queue or a max of zero or less does nothing. Each call
     * removes at most one element, so a queue that is already over max keeps its size.
     */
    public static <T> void enqueueBounded(T item, ConcurrentLinkedQueue<T> queue, int max) {
        if (item == null || queue == null || max <= 0) return;
        if (queue.size() >= max) queue.poll();
        queue.add(item);
    }

}
