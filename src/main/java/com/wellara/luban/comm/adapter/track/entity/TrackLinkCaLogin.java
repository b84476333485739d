package com.wellara.luban.comm.adapter.track.entity;

/**
 * Event link_ca_login: one login or logout on the long connection.
 */
public class TrackLinkCaLogin {
    /**
     * Shares its field set with the connect and handshake events.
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
