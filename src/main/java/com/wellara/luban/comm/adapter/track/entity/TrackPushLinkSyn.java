package com.wellara.luban.comm.adapter.track.entity;

/**
 * Event push_link_syn: push task ids whose ACK was sent, with its result.
 */
public class TrackPushLinkSyn {
    public String uid;
    public String taskid;
    /**
     * stat and cause hold the result of sending the ACK.
     */
    public String stat;
    public String cause;
}
