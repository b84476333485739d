package com.quavatro.ingkee.autotrack.utils;

import android.os.Build;

public class CpuUtils {
    /** True when the device offers any 64-bit ABI. */
    public static boolean is64bitCPU() {
        // The array is empty on 32-bit-only devices and needs API 21 or above.
        return Build.SUPPORTED_64_BIT_ABIS.length > 0;
    }
}
