/*
 * Starts the auto-tracking manager with a config whose biz field holds the app name read from the
 * context's app id metadata; init is the only entry point and keeps no state.
 */
package autotrack;

import android.content.Context;

import androidx.annotation.RestrictTo;

import com.quavatro.ingkee.atom.meta.AppIdMeta;
import com.quavatro.ingkee.autotrack.AutoTrackConfig;
import com.quavatro.ingkee.autotrack.AutoTrackManager;

import androidx.annotation.NonNull;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class AutoTrackInitializer {

    public static void init(@NonNull Context context) {
        AutoTrackConfig trackConfig = new AutoTrackConfig();
        trackConfig.biz = AppIdMeta.obtainFrom(context).appName;
        AutoTrackManager.getInstance().initAutoTrack(context, trackConfig);
    }
}
