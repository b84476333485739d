/*
 * init reads the channel info from the APK once and keeps it, so that setup can write the country
 * and language codes into the common parameters again later.
 */
package channel;

import android.content.Context;

import com.quavatro.ingkee.atom.AtomManager;

import atom.meta.ChannelInfo;

/**
 * 渠道初始化：读取 APK 渠道信息，并把 cc、lc 写入公共参数。
 */
public final class ChannelInfoInitializer {

    private static volatile ChannelInfo channelInfo;

    private ChannelInfoInitializer() {
    }

    public static void init(Context context) {
        channelInfo = ChannelInfo.fromApk(context);
        setup();
    }

    /**
     * 公共参数重置后再次写入渠道信息。
     */
    public static void setup() {
        // Reads the volatile field into a local once; before init has run there is nothing to
        // apply, so setup returns.
        ChannelInfo info = channelInfo;
        if (info == null) {
            return;
        }
        AtomManager.getInstance().newConfigBuilder().setCountryCode(info.cc).setLanguageCode(info.lc).apply();
    }
}
