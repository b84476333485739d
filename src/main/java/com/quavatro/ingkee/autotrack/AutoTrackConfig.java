/*
 * Plain holder of auto-track setup values; toString prints appid, configUrl, biz and debuggable
 * but leaves out both tokens.
 */
package com.quavatro.ingkee.autotrack;

/**
 * 自动埋点配置：appid、token、远程配置地址与业务前缀。
 */
public class AutoTrackConfig {
    public String appid;
    public String appToken;
    public String userToken;
    public String configUrl;
    public String biz;
    public boolean debuggable;

    @Override
    public String toString() {
        return "AutoTrackConfig{appid='" + appid + "', configUrl='" + configUrl + "', biz='" + biz
                + "', debuggable=" + debuggable + "}";
    }
}
