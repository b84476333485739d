package com.wellara.luban.comm.adapter.track.entity;

/**
 * Event link_ca_backup: one HTTP backup fetch of messages.
 */
public class TrackLinkCaBackup {
    /**
     * Every value is text, numbers included; a field left null was not set.
     */
    public String cost;
    public String code;
    public String conn_state;
    public String msg_count;
}
