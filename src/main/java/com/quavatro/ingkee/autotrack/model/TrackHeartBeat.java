/*
 * Serializable heartbeat record: a time, the user agent and a 64-bit flag, each stored as a
 * string.
 */
package com.quavatro.ingkee.autotrack.model;

import java.io.Serializable;

public class TrackHeartBeat implements Serializable {
    public String time;
    public String user_agent;
    public String is64bit;

    @Override
    public String toString() {
        return "TrackHeartBeat{" + "time='" + time + "', user_agent='" + user_agent + "', is64bit='" + is64bit + "'}";
    }
}
