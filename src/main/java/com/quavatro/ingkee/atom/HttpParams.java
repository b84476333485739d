/*
 * Collects request parameters in a JSONObject through chainable put overloads that ignore null
 * names or values and swallow JSONException. The collected content can be read back as a live JSON
 * object, as JSON text, or as a URL-encoded query string. The object stays serializable because
 * its JSONObject is an inner subclass that writes its content as JSON text and rebuilds it on
 * read.
 */
package com.quavatro.ingkee.atom;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpParams implements Serializable {

    public static final long serialVersionUID = 371097199844879666L;

    /**
     * A JSONObject subclass marked Serializable, so that the jobj field can take part in
     * serialization of HttpParams. JSONObject's own fields are not serialized, so the content
     * travels as its JSON text.
     */
    public class InKeJSONObject extends JSONObject implements Serializable {

        public static final long serialVersionUID = 9105657657077744500L;

        /**
         * Writes default fields first, then the JSON text; readObject must read them back in the
         * same order.
         */
        private void writeObject(ObjectOutputStream out) throws IOException {
            out.defaultWriteObject();
            out.writeObject(toString());
        }

        /**
         * Parses the saved JSON text and copies each top-level key back into this object with put;
         * nested objects come back as plain JSONObject or JSONArray values.
         */
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            try {
                JSONObject saved = new JSONObject((String) in.readObject());
                for (Iterator<String> keys = saved.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    put(key, saved.get(key));
                }
            } catch (JSONException e) {
                // A parse failure is turned into InvalidObjectException so deserialization fails
                // with the standard serialization error type.
                throw new InvalidObjectException(e.getMessage());
            }
        }
    }

    /**
     * Public and returned as is by getJsonObj and toJson, so outside changes to it are changes to
     * these params.
     */
    public JSONObject jobj = new InKeJSONObject();

    public HttpParams() {
    }

    /**
     * JSONObject.get throws on a missing key; that is mapped to null here.
     */
    public Object get(String name) {
        try {
            return jobj.get(name);
        } catch (JSONException e) {
            return null;
        }
    }

    public JSONObject getJsonObj() {
        return jobj;
    }

    /**
     * Silently does nothing when name or value is null, and returns this so calls can be chained.
     */
    public HttpParams put(String name, String value) {
        if (name != null && value != null) {
            try {
                jobj.put(name, value);
            } catch (JSONException e) {
            }
        }
        return this;
    }

    /**
     * Each entry goes through put, so entries with a null value are skipped rather than stored.
     */
    public HttpParams putAll(Map<String, String> params) {
        if (params != null && !params.isEmpty()) {
            for (String key : params.keySet()) {
                this.put(key, params.get(key));
            }
        }
        return this;
    }

    /**
     * Returns the live object, not a copy.
     */
    public JSONObject toJson() {
        return jobj;
    }

    public String toJsonString() {
        return jobj.toString();
    }

    public String toString() {
        return this.toUrlString();
    }

    /**
     * Joins each key with its value string, URL-encoded as UTF-8, using "&". For example {"ua":"a
     * b","n":3} gives "ua=a+b&n=3", in the JSONObject's key order. Nested objects and arrays are
     * encoded as their JSON text.
     */
    public String toUrlString() {
        Iterator<String> iterator = this.jobj.keys();
        StringBuilder builder = new StringBuilder();
        while (iterator.hasNext()) {
            String key = iterator.next();

            String value = this.jobj.optString(key);
            if (value == null) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append("&");
            }
            builder.append(key);
            builder.append('=');
            try {
                builder.append(URLEncoder.encode(value, "utf-8"));
            } catch (UnsupportedEncodingException e) {
            }
        }
        return builder.toString();
    }

    public HttpParams put(String name, JSONArray value) {
        if (name != null && value != null) {
            try {
                jobj.put(name, value);
            } catch (JSONException e) {
            }
        }
        return this;
    }

    public HttpParams put(String name, JSONObject value) {
        if (name != null && value != null) {
            try {
                jobj.put(name, value);
            } catch (JSONException e) {
            }
        }
        return this;
    }

    public HttpParams put(String name, int value) {
        if (name != null) {
            try {
                jobj.put(name, value);
            } catch (JSONException e) {
            }
        }
        return this;
    }

    public HttpParams put(String name, boolean value) {
        if (name != null) {
            try {
                jobj.put(name, value);
            } catch (JSONException e) {
            }
        }
        return this;
    }

    public HttpParams put(String name, long value) {
        if (name != null) {
            try {
                jobj.put(name, value);
            } catch (JSONException e) {
            }
        }
        return this;
    }

    /**
     * JSONObject rejects NaN and infinite doubles with JSONException, which is swallowed here, so
     * such a value leaves the key unset.
     */
    public HttpParams put(String name, double value) {
        if (name != null) {
            try {
                jobj.put(name, value);
            } catch (JSONException e) {
            }
        }
        return this;
    }
}
