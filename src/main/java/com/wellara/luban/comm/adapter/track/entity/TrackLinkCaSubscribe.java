package com.wellara.luban.comm.adapter.track.entity;

/**
 * Event link_ca_subscribe: one subscribe on the long connection.
 */
public class TrackLinkCaSubscribe {
    /**
     * Carries no network scores, unlike the connect and login events.
     */
    public String stat;
    public String host;
    public String port;
    public String cost;
    public String cause;
    public String conn_state;
}
