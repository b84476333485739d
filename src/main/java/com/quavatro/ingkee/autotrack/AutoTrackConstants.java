package com.quavatro.ingkee.autotrack;

/**
 * Holds only the debug flag, which AutoTrackLogger reads on each gated call.
 */
public class AutoTrackConstants {
    /** Set from AutoTrackConfig.debuggable at init; gates the debug logs. */
    public static boolean isDebug = false;
}
