/*
 * Serializable record of one click: the screen, the view's path and a key id, all stored as
 * strings.
 */
package com.quavatro.ingkee.autotrack.model;

import java.io.Serializable;

public class TrackAppClick implements Serializable {
    public String screen_name;
    public String xpath;
    public String key_id;

    @Override
    public String toString() {
        return "TrackAppClick{" + "screen_name='" + screen_name + "', xpath='" + xpath + "', key_id='" + key_id + "'}";
    }
}
