package com.quavatro.ingkee.serviceinfo.model;

import java.util.Objects;

/**
 * One directory entry: a service key and its URL (absolute, or relative to the base URL).
 */
public class ServerModel implements Cloneable {

    public String key;
    public String url;

    @Override
    public ServerModel clone() {
        ServerModel copy = new ServerModel();
        copy.key = key;
        copy.url = url;
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ServerModel)) return false;
        ServerModel that = (ServerModel) o;
        // Null-safe on both fields; hashCode uses the same two, so equal entries hash alike.
        return Objects.equals(key, that.key) && Objects.equals(url, that.url);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, url);
    }
}
