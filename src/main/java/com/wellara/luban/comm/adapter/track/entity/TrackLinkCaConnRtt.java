package com.wellara.luban.comm.adapter.track.entity;

/**
 * Event link_ca_conn_rtt: a sampled heartbeat round trip, with the location when known.
 */
public class TrackLinkCaConnRtt {
    /**
     * The location fields stay null when the location is unknown.
     */
    public String rtt;
    public String coutry;
    public String provience;
    public String city;
    public String net_status;
    public String net_score;
    public String stability_score;
    public String wait_score;
}
