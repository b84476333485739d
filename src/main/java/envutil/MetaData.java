package envutil;

import android.content.Context;
import android.os.Bundle;

import app.pushutil.PushUtils;

/**
 * Reads the application's manifest meta-data.
 */
public class MetaData {

    /**
     * Returns the application's meta-data, or an empty Bundle when there is none; never null.
     */
    public static Bundle load(Context context) {
        Bundle metaData = PushUtils.getMetaData(context);
        return metaData != null ? metaData : new Bundle();
    }
}
