/*
 * Plain holder of one connection-break event; every value, port and scores included, is a string
 * set by callers.
 */
package com.wellara.luban.comm.adapter.track.entity;

/**
 * Event link_ca_conn_break: the long connection went inactive.
 */
public class TrackLinkCaConnBreak {
    public String host;
    public String port;
    public String conn;
    public String cause;
    public String conn_state;
    public String net_status;
    public String net_score;
    public String stability_score;
    public String wait_score;
}
