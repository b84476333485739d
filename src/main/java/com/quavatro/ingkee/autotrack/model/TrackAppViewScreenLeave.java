/*
 * Serializable record of leaving a screen: the screen name and the leave time, both as strings.
 */
package com.quavatro.ingkee.autotrack.model;

import java.io.Serializable;

public class TrackAppViewScreenLeave implements Serializable {
    public String screen_name;
    public String leave_screen_time;

    @Override
    public String toString() {
        return "TrackAppViewScreenLeave{" + "screen_name='" + screen_name + "', leave_screen_time='" + leave_screen_time + "'}";
    }
}
