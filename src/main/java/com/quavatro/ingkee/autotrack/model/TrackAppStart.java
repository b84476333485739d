/*
 * Serializable record of an app start: its time, a first-start flag and mod, every field a string.
 */
package com.quavatro.ingkee.autotrack.model;

import java.io.Serializable;

public class TrackAppStart implements Serializable {
    public String start_time;
    public String first_start;
    public String mod;

    @Override
    public String toString() {
        return "TrackAppStart{" + "start_time='" + start_time + "', first_start='" + first_start + "', mod='" + mod + "'}";
    }
}
