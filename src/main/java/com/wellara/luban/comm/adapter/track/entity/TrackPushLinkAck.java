package com.wellara.luban.comm.adapter.track.entity;

/**
 * Event push_link_ack: push task ids whose ACK the server confirmed.
 */
public class TrackPushLinkAck {
    public String uid;
    /**
     * One string holds the confirmed task ids.
     */
    public String taskid;
}
