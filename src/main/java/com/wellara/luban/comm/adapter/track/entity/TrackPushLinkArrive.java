package com.wellara.luban.comm.adapter.track.entity;

/**
 * Event push_link_arrive: push task ids that arrived on the long connection.
 */
public class TrackPushLinkArrive {
    public String uid;
    /**
     * One string holds the arrived task ids.
     */
    public String taskid;
}
