/*
 * Static config query that returns true for any config it is given, null included.
 */
package app.connect;

import com.wellara.luban.comm.api.LuBanCommConfig;

public final class LuBanCommConfigDefaults {

	public static boolean isOpenInkePush(LuBanCommConfig config) {
        return true;
    }
}
