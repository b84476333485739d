/*
 * Serializable pairing of one hostname with its IPv4 and IPv6 address strings.
 */
package com.quavatro.ingkee.ikdnsoptimize.core;

import androidx.annotation.Keep;

import java.io.Serializable;
import java.util.ArrayList;

@Keep
public class DnsNameIpsInfo implements Serializable{
    public String hostname;
    public ArrayList<String> ip;
    public ArrayList<String> ipv6;
}
