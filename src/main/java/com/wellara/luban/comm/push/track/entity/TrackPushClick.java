/*
 * Serializable record of a push click event; its fields mirror TrackPushArrive's one for one, with
 * the two flags held as ints.
 */
package com.wellara.luban.comm.push.track.entity;

import java.io.Serializable;

public class TrackPushClick implements Serializable {
    public String task_id;
    public String timestamp;
    public String msg_timestamp;
    public String agg_type;
    public String push_type;
    public int is_notify;
    public int notify_enabled;
    public String brand;
    public String model;
    public String build_incremental;
}
