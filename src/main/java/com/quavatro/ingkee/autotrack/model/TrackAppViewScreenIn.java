/*
 * Serializable record of entering a screen, with its name and time plus the previous screen's name
 * and time, all as strings.
 */
package com.quavatro.ingkee.autotrack.model;

import java.io.Serializable;

public class TrackAppViewScreenIn implements Serializable {
    public String screen_name;
    public String screen_time;
    public String last_screen_name;
    public String last_screen_time;

    @Override
    public String toString() {
        return "TrackAppViewScreenIn{" + "screen_name='" + screen_name + "', screen_time='" + screen_time + "', last_screen_name='" + last_screen_name + "', last_screen_time='" + last_screen_time + "'}";
    }
}
