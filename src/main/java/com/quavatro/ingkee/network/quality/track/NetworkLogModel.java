package com.quavatro.ingkee.network.quality.track;

import json.JsonParser;

/**
 * The metrics of one HTTP call as NetworkQualityEventListener fills them: times in ms, sizes in
 * bytes, all as text.
 */
public class NetworkLogModel {

    public String fetchStart, reqHost, reqPath, reqScheme, reqMethod;

    public String dns, cost, ucost, total, task, secureConnect, conReused, connect, block;

    public String respCode, respSize, netStatus, delayScore, stabilityScore, waitScore;

    public String ip, dnsOptimize, netProtocolName, sysProxy, reqProxy;

    public String tlsProtocolVersion, peerCertIssuer, peerCertSubject;

    public String reqStart, reqCost, totalBytesSent, reqTime, respTime, exid, resCost, req, totalBytesReceived;

    @Override
    public String toString() {
        // Serialised from these public fields, so renaming a field renames its JSON key.
        return JsonParser.toJson(this);
    }
}
