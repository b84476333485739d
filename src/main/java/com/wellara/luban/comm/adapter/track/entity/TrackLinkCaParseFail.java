package com.wellara.luban.comm.adapter.track.entity;

/**
 * Event link_ca_parse_fail: a packet whose message could not be parsed.
 */
public class TrackLinkCaParseFail {
    /**
     * cmd, seq, version, rescode and body_len describe the failing packet, all held as text.
     */
    public String host;
    public String port;
    public String cmd;
    public String seq;
    public String version;
    public String rescode;
    public String body_len;
    public String cause;
    public String conn_state;
    public String net_status;
    public String net_score;
    public String stability_score;
    public String wait_score;
}
