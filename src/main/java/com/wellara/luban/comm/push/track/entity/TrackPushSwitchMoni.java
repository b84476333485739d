/*
 * Serializable record that carries a single string status field.
 */
package com.wellara.luban.comm.push.track.entity;

import java.io.Serializable;

public class TrackPushSwitchMoni implements Serializable {
    public String status;
}
