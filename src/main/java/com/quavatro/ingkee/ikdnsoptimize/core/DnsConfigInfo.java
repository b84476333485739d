/*
 * Serializable settings for HTTP DNS: on/off switch, timing values, IPv6 preference with its
 * leeway stored as strings, and host-to-address entries; @Keep stops shrinkers removing or
 * renaming fields.
 */
package com.quavatro.ingkee.ikdnsoptimize.core;

import androidx.annotation.Keep;

import java.io.Serializable;
import java.util.ArrayList;

@Keep
public class DnsConfigInfo implements Serializable {
    public boolean httpdns_ipv6_first = true;
    public boolean httpdns_switch;
    public int httpdns_refresh_timeout;
    public int httpdns_buffer;
    public String httpdns_ipv6_leeway = String.valueOf(25L);
    public String httpdns_ipv6_leeway_percent = String.valueOf(0.2);
    //返回准备替换成IP的host和IP
    public ArrayList<DnsNameIpsInfo> httpdns_hostnames;
}
