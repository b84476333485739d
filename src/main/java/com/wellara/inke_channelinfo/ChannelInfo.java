package com.wellara.inke_channelinfo;

/**
 * Channel values of the APK: licence id (lc), ad trace code and channel code (cc).
 */
public class ChannelInfo {
    /**
     * One shared instance; every field is final, so no user can change it.
     */
    public static final ChannelInfo sDefaultChannelInfo = new ChannelInfo("3000000000000000", "GF10000", "GF10000");

    public final String licenceId;
    public final String adCode;
    public final String channelCode;

    public ChannelInfo(String licenceId, String adCode, String channelCode) {
        this.licenceId = licenceId;
        this.adCode = adCode;
        this.channelCode = channelCode;
    }

    @Override
    public String toString() {
        return "ChannelInfo{licenceId='" + licenceId + "', adCode='" + adCode + "', channelCode='" + channelCode + "'}";
    }
}
