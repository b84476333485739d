/*
 * Serializable record of the app's end time, kept as a string.
 */
package com.quavatro.ingkee.autotrack.model;

import java.io.Serializable;

public class TrackAppEnd implements Serializable {
    public String end_time;

    @Override
    public String toString() {
        return "TrackAppEnd{" + "end_time='" + end_time + "'}";
    }
}
