package com.wellara.luban.comm.adapter.track.entity;

/**
 * Event link_ca_connect: one connect attempt to the long-connection server.
 */
public class TrackLinkCaConnect {
    /**
     * stat and cause are text; fields not filled in stay null.
     */
    public String stat;
    public String host;
    public String port;
    public String cost;
    public String cause;
    public String conn_state;
    public String net_status;
    public String net_score;
    public String stability_score;
    public String wait_score;
}
