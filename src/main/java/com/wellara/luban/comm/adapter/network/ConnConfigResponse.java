/*
 * Carries connection settings parsed from a server response by Gson: an error code and message,
 * several timeouts, a heartbeat interval, a list of IPs, a session value and backup URIs. Gson
 * fills the fields by their @SerializedName keys. A key absent from the JSON leaves an int at 0
 * and a list or array null.
 */
package com.wellara.luban.comm.adapter.network;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class ConnConfigResponse implements Serializable {

    @SerializedName("dm_error")
    public int dm_error;

    @SerializedName("error_msg")
    public String error_msg;

    /**
     * Several field names differ from their JSON keys. For example, connect_timeout reads
     * uaconnect_timeout and login_timeout reads ua_login_timeout, so the keys, not the names, must
     * match the server.
     */
    @SerializedName("uaconnect_timeout")
    public int connect_timeout;

    @SerializedName("heartbeat_interval")
    public int heartbeat_interval;

    @SerializedName("handshake_timeout")
    public int handshake_timeout;

    @SerializedName("ua_login_timeout")
    public int login_timeout;

    @SerializedName("subscribe_timeout")
    public int subscribe_timeout;

    @SerializedName("sa_backup_connect_timeout")
    public int backup_connect_timeout;

    @SerializedName("sa_backup_readtimeout")
    public int backup_read_timeout;

    @SerializedName("single_ips")
    public ArrayList<String> single_ips;

    @SerializedName("link_session")
    public int link_session;

    @SerializedName("single_backup_uri")
    public String[] single_backup_uri;

    @Override
    public String toString() {
        // Arrays.toString prints the array's elements, or null, where plain concatenation would
        // print only its identity. The list prints its contents by itself.
        return "ConnConfigResponse{" +
                "dm_error=" + dm_error +
                ", error_msg='" + error_msg + '\'' +
                ", connect_timeout=" + connect_timeout +
                ", heartbeat_interval=" + heartbeat_interval +
                ", handshake_timeout=" + handshake_timeout +
                ", login_timeout=" + login_timeout +
                ", subscribe_timeout=" + subscribe_timeout +
                ", backup_connect_timeout=" + backup_connect_timeout +
                ", backup_read_timeout=" + backup_read_timeout +
                ", single_ips=" + single_ips +
                ", link_session=" + link_session +
                ", single_backup_uri=" + Arrays.toString(single_backup_uri) +
                '}';
    }
}
