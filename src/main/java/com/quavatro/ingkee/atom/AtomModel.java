/*
 * Holds one snapshot of client, device, locale and user identifiers as public string fields, and
 * renders that snapshot as request parameters in five shapes: an HttpParams object, a plain map,
 * an encoded variant of each, and a query string in a raw form (toString) and an encoded form
 * (toQueryString). The encoded forms replace the deviceId, imsi, imei, icc and aid entries with
 * renamed keys whose values go through ValueEncoder.encode. Every form writes the fixed fields
 * first and the extras map last. Each renderer reads the volatile userIds array once into a local,
 * so uid and sid always come from the same array.
 */
package com.quavatro.ingkee.atom;

import com.quavatro.ingkee.logger.IKLog;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import androidx.annotation.NonNull;

import util.ValueEncoder;

public class AtomModel {
    public static final String TAG = "AtomModel";
    public String aid = "";
    public String userAgent = "";
    public String imsi = "";
    public String imei = "";
    public String icc = "";

    public String osVersion = "";
    public String deviceName = "";
    public String smid = "";
    public String oaid = "";
    public String reserved = "";

    public String appId = "";
    public String network = "";

    public String mtid = "";
    public String mtxid = "";

    public String lcaLang = "";
    public String lcaCoun = "";

    public String ongd = "";
    public String atid = "";

    public String languageCode = "";
    public String clientVersion = "";
    public String countryCode = "";
    // [0] = uid, [1] = sid
    @NonNull
    public volatile String[] userIds;
    /**
     * Unlike the other strings, this one is given its empty default in the constructor instead of
     * at its declaration.
     */
    public String deviceId;

    public String vvVersion = "";
    public String logId = "";

    public String cpu = "";
    public String ram = "";
    public String ndId = "";

    public String sourceInfo = "";
    public String protocol = "";
    /**
     * Written after the fixed fields by every renderer. In the map and HttpParams forms an extra
     * with a fixed key such as "uid" replaces that field. In the two string forms it adds a second
     * pair with the same key.
     */
    @NonNull
    public Map<String, String> extras;

    /**
     * The userIds array gets two slots that stay null until a caller fills them, so getUid and
     * getSid return null before that.
     */
    public AtomModel() {
        extras = new HashMap<>();
        userIds = new String[2];
        deviceId = "";
    }

    @NonNull
    public String getReserved() {
        return this.reserved;
    }


    @NonNull
    public String getRam() {
        return ram;
    }

    /**
     * Reads slot 1 of the current userIds array, the sid half of the pair.
     */
    @NonNull
    public String getSid() {
        return userIds[1];
    }

    @NonNull
    public String getSmid() {
        return smid;
    }

    @NonNull
    public String getSourceInfo() {
        return sourceInfo;
    }

    @NonNull
    public String getUserAgent() {
        return userAgent;
    }

    /**
     * Reads slot 0 of the current userIds array, the uid half of the pair.
     */
    @NonNull
    public String getUid() {
        return userIds[0];
    }

    @NonNull
    public String getVvVersion() {
        return vvVersion;
    }

    /**
     * Builds an HttpParams holding every fixed field under its short wire key, then the extras.
     * HttpParams.put ignores null values, so any field or user id that is null is left out rather
     * than sent empty.
     */
    @NonNull
    public HttpParams toParams() {
        HttpParams params = new HttpParams();
        // The field is volatile and may be replaced by another thread, so one read into a local
        // keeps slots 0 and 1 from the same array.
        String[] userIds = this.userIds;

        params.put("lc", languageCode);
        params.put("cv", clientVersion);
        params.put("cc", countryCode);
        params.put("ua", userAgent);
        // If slot 0 was never set, its null value is dropped here by HttpParams.put, so the result
        // has no "uid" key at all.
        params.put("uid", userIds[0]);
        params.put("sid", userIds[1]);
        params.put("devi", deviceId);
        params.put("imsi", imsi);
        params.put("imei", imei);
        params.put("icc", icc);
        params.put("conn", network);
        params.put("vv", vvVersion);
        params.put("aid", aid);
        params.put("osversion", osVersion);
        params.put("proto", protocol);
        params.put("smid", smid);
        params.put("mtid", mtid);
        params.put("mtxid", mtxid);
        params.put("logid", logId);
        params.put("cpu", cpu);
        params.put("ram", ram);
        params.put("ndid", ndId);
        params.put("source_info", sourceInfo);
        params.put("dev_name", deviceName);
        params.put("oaid", oaid);
        params.put("ik_appid", appId);
        params.put("atid", atid);
        params.put("ongd", ongd);
        params.put("lca_lang", lcaLang);
        params.put("lca_coun", lcaCoun);

        // Runs last, so an extra replaces a fixed key of the same name. An extra whose value is
        // null is skipped by HttpParams.put and leaves the fixed value in place.
        params.putAll(this.extras);
        return params;
    }

    /**
     * Holds the same keys and values as toParams, but in a HashMap. Null values are kept here, so
     * an unset uid or sid appears as a key mapped to null instead of being dropped.
     */
    @NonNull
    public Map<String, String> toParamMap() {
        Map<String, String> map = new HashMap<>();
        // Read once so uid and sid come from the same array even if the field is swapped
        // meanwhile.
        String[] userIds = this.userIds;

        map.put("lc", languageCode);
        map.put("cv", clientVersion);
        map.put("cc", countryCode);
        map.put("ua", userAgent);
        map.put("uid", userIds[0]);
        map.put("sid", userIds[1]);
        map.put("devi", deviceId);
        map.put("imsi", imsi);
        map.put("imei", imei);
        map.put("icc", icc);
        map.put("conn", network);
        map.put("vv", vvVersion);
        map.put("aid", aid);
        map.put("osversion", osVersion);
        map.put("proto", protocol);
        map.put("smid", smid);
        map.put("mtid", mtid);
        map.put("mtxid", mtxid);
        map.put("logid", logId);
        map.put("cpu", cpu);
        map.put("ram", ram);
        map.put("ndid", ndId);
        map.put("source_info", sourceInfo);
        map.put("dev_name", deviceName);
        map.put("oaid", oaid);
        map.put("ik_appid", appId);
        map.put("atid", atid);
        map.put("ongd", ongd);
        map.put("lca_lang", lcaLang);
        map.put("lca_coun", lcaCoun);
        // HashMap.putAll overwrites, so extras win over fixed keys, and a null extra value does
        // replace the fixed value here.
        map.putAll(this.extras);
        return map;
    }

    /**
     * Same layout as toParams, except for five identifiers. deviceId, imsi, imei, icc and aid are
     * sent as evid, msid, meid, eicc and eaid, with values from ValueEncoder.encode. The raw keys
     * devi, imsi, imei, icc and aid are not written.
     */
    @NonNull
    public HttpParams toEncodedParams() {
        HttpParams params = new HttpParams();
        // Single read of the volatile array keeps the uid/sid pair consistent.
        String[] userIds = this.userIds;

        params.put("lc", languageCode);
        params.put("cv", clientVersion);
        params.put("cc", countryCode);
        params.put("ua", userAgent);
        params.put("uid", userIds[0]);
        params.put("sid", userIds[1]);
        // Encoded on every call rather than cached, so a change to deviceId shows up in the next
        // build.
        params.put("evid", ValueEncoder.encode(deviceId));
        params.put("msid", ValueEncoder.encode(imsi));
        params.put("meid", ValueEncoder.encode(imei));
        params.put("eicc", ValueEncoder.encode(icc));
        params.put("conn", network);
        params.put("vv", vvVersion);
        params.put("eaid", ValueEncoder.encode(aid));
        params.put("osversion", osVersion);
        params.put("proto", protocol);
        params.put("smid", smid);
        params.put("mtid", mtid);
        params.put("mtxid", mtxid);
        params.put("logid", logId);
        params.put("cpu", cpu);
        params.put("ram", ram);
        params.put("ndid", ndId);
        params.put("source_info", sourceInfo);
        params.put("dev_name", deviceName);
        params.put("oaid", oaid);
        params.put("ik_appid", appId);
        params.put("atid", atid);
        params.put("ongd", ongd);
        params.put("lca_lang", lcaLang);
        params.put("lca_coun", lcaCoun);
        // Extras are applied last, so a fixed key such as "evid" can be overridden; null-valued
        // extras are skipped by put.
        params.putAll(this.extras);
        return params;
    }

    /**
     * Map counterpart of toEncodedParams, with the same renamed and encoded keys. As in
     * toParamMap, null values are stored rather than skipped, and extras overwrite fixed keys.
     */
    @NonNull
    public Map<String, String> toEncodedParamMap() {
        Map<String, String> map = new HashMap<>();
        // Local copy so both user id slots come from one array.
        String[] userIds = this.userIds;

        map.put("lc", languageCode);
        map.put("cv", clientVersion);
        map.put("cc", countryCode);
        map.put("ua", userAgent);
        map.put("uid", userIds[0]);
        map.put("sid", userIds[1]);
        map.put("evid", ValueEncoder.encode(deviceId));
        map.put("msid", ValueEncoder.encode(imsi));
        map.put("meid", ValueEncoder.encode(imei));
        map.put("eicc", ValueEncoder.encode(icc));
        map.put("conn", network);
        map.put("vv", vvVersion);
        map.put("eaid", ValueEncoder.encode(aid));
        map.put("osversion", osVersion);
        map.put("proto", protocol);
        map.put("smid", smid);
        map.put("mtid", mtid);
        map.put("mtxid", mtxid);
        map.put("logid", logId);
        map.put("cpu", cpu);
        map.put("ram", ram);
        map.put("ndid", ndId);
        map.put("source_info", sourceInfo);
        map.put("dev_name", deviceName);
        map.put("oaid", oaid);
        map.put("ik_appid", appId);
        map.put("atid", atid);
        map.put("ongd", ongd);
        map.put("lca_lang", lcaLang);
        map.put("lca_coun", lcaCoun);
        map.putAll(this.extras);
        return map;
    }

    /**
     * Builds key=value pairs joined by "&" with the same keys as toEncodedParams. Here mtid and
     * mtxid come before proto and smid. Only ua, mtid, mtxid, smid and logid go through urlEncode.
     * Every other value, including the ValueEncoder outputs, is appended as it is, without URL
     * encoding.
     */
    @NonNull
    public String toQueryString() {
        StringBuffer stringbuffer = new StringBuffer();
        // One read of the volatile field, so uid and sid belong to the same array.
        String[] userIds = this.userIds;
        stringbuffer.append("lc");
        stringbuffer.append("=");
        stringbuffer.append(this.languageCode);
        stringbuffer.append("&");
        stringbuffer.append("cv");
        stringbuffer.append("=");
        stringbuffer.append(this.clientVersion);
        stringbuffer.append("&");
        stringbuffer.append("cc");
        stringbuffer.append("=");
        stringbuffer.append(this.countryCode);
        stringbuffer.append("&");
        stringbuffer.append("ua");
        stringbuffer.append("=");
        // URL-encoded through urlEncode; a user agent "a b" is appended as "a+b".
        stringbuffer.append(this.urlEncode(userAgent));
        stringbuffer.append("&");
        stringbuffer.append("uid");
        stringbuffer.append("=");
        // StringBuffer.append writes a null String as the four letters "null", so an unset uid
        // appears as "uid=null".
        stringbuffer.append(userIds[0]);
        stringbuffer.append("&");
        stringbuffer.append("sid");
        stringbuffer.append("=");
        stringbuffer.append(userIds[1]);
        stringbuffer.append("&");
        stringbuffer.append("evid");
        stringbuffer.append("=");
        // The ValueEncoder result goes into the string as returned, not passed through urlEncode.
        stringbuffer.append(ValueEncoder.encode(deviceId));
        stringbuffer.append("&");
        stringbuffer.append("msid");
        stringbuffer.append("=");
        stringbuffer.append(ValueEncoder.encode(imsi));
        stringbuffer.append("&");
        stringbuffer.append("meid");
        stringbuffer.append("=");
        stringbuffer.append(ValueEncoder.encode(imei));
        stringbuffer.append("&");
        stringbuffer.append("eicc");
        stringbuffer.append("=");
        stringbuffer.append(ValueEncoder.encode(icc));
        stringbuffer.append("&");
        stringbuffer.append("conn");
        stringbuffer.append("=");
        stringbuffer.append(this.network);
        stringbuffer.append("&");
        stringbuffer.append("vv");
        stringbuffer.append("=");
        stringbuffer.append(this.vvVersion);
        stringbuffer.append("&");
        stringbuffer.append("eaid");
        stringbuffer.append("=");
        stringbuffer.append(ValueEncoder.encode(aid));
        stringbuffer.append("&");
        stringbuffer.append("osversion");
        stringbuffer.append("=");
        stringbuffer.append(osVersion);
        stringbuffer.append("&");
        stringbuffer.append("mtid");
        stringbuffer.append("=");
        stringbuffer.append(this.urlEncode(mtid));
        stringbuffer.append("&");
        stringbuffer.append("mtxid");
        stringbuffer.append("=");
        stringbuffer.append(this.urlEncode(mtxid));

        stringbuffer.append("&");
        stringbuffer.append("proto");
        stringbuffer.append("=");
        stringbuffer.append(protocol);
        stringbuffer.append("&");
        stringbuffer.append("smid");
        stringbuffer.append("=");
        stringbuffer.append(this.urlEncode(smid));

        stringbuffer.append("&");
        stringbuffer.append("logid");
        stringbuffer.append("=");
        stringbuffer.append(this.urlEncode(logId));

        stringbuffer.append("&");
        stringbuffer.append("cpu");
        stringbuffer.append("=");
        stringbuffer.append(cpu);

        stringbuffer.append("&");
        stringbuffer.append("ram");
        stringbuffer.append("=");
        stringbuffer.append(ram);

        stringbuffer.append("&");
        stringbuffer.append("ndid");
        stringbuffer.append("=");
        stringbuffer.append(ndId);

        stringbuffer.append("&");
        stringbuffer.append("source_info");
        stringbuffer.append("=");
        stringbuffer.append(sourceInfo);

        stringbuffer.append("&");
        stringbuffer.append("dev_name");
        stringbuffer.append("=");
        stringbuffer.append(deviceName);

        stringbuffer.append("&");
        stringbuffer.append("oaid");
        stringbuffer.append("=");
        stringbuffer.append(oaid);

        stringbuffer.append("&");
        stringbuffer.append("ik_appid");
        stringbuffer.append("=");
        stringbuffer.append(appId);

        stringbuffer.append("&");
        stringbuffer.append("atid");
        stringbuffer.append("=");
        stringbuffer.append(atid);

        stringbuffer.append("&");
        stringbuffer.append("ongd");
        stringbuffer.append("=");
        stringbuffer.append(ongd);

        stringbuffer.append("&");
        stringbuffer.append("lca_lang");
        stringbuffer.append("=");
        stringbuffer.append(this.lcaLang);

        stringbuffer.append("&");
        stringbuffer.append("lca_coun");
        stringbuffer.append("=");
        stringbuffer.append(lcaCoun);

        // Extras follow the fixed pairs, each preceded by "&", with keys and values left
        // unencoded; a key already used above appears twice.
        appendExtras(stringbuffer);
        return stringbuffer.toString();

    }


    @NonNull
    public String getAid() {
        return aid;
    }

    @NonNull
    public String getAppId() {
        return appId;
    }

    @NonNull
    public String getAtid() {
        return atid;
    }

    @NonNull
    public String getCountryCode() {
        return countryCode;
    }

    @NonNull
    public String getNetwork() {
        return network;
    }

    @NonNull
    public String getCpu() {
        return cpu;
    }

    @NonNull
    public String getClientVersion() {
        return clientVersion;
    }

    @NonNull
    public String getDeviceName() {
        return deviceName;
    }

    @NonNull
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Computes the same value that the encoded renderers send under "evid", recomputed on each
     * call.
     */
    @NonNull
    public String getEncodedDeviceId() {
        return ValueEncoder.encode(deviceId);
    }

    /**
     * Returns a copy, so changes to the returned map do not reach this model; use the public
     * extras field to change them.
     */
    @NonNull
    public Map<String, String> getExtras() {
        return new HashMap<>(extras);
    }

    @NonNull
    public String getIcc() {
        return icc;
    }

    @NonNull
    public String getImei() {
        return imei;
    }

    @NonNull
    public String getImsi() {
        return imsi;
    }

    @NonNull
    public String getLanguageCode() {
        return languageCode;
    }


    @NonNull
    public String getLcaCoun() {
        return lcaCoun;
    }

    @NonNull
    public String getLcaLang() {
        return lcaLang;
    }

    @NonNull
    public String getLogId() {
        return logId;
    }

    @NonNull
    public String getMtid() {
        return mtid;
    }

    /**
     * Same key=value layout as toQueryString, but with the raw keys devi, imsi, imei, icc and aid,
     * whose values are not encoded. As in toQueryString, only ua, mtid, mtxid, smid and logid are
     * URL-encoded, and unset user ids print as "null".
     */
    @NonNull
    public String toString() {
        StringBuffer stringbuffer = new StringBuffer();
        // Local copy of the volatile array for a consistent uid/sid pair.
        String[] userIds = this.userIds;
        stringbuffer.append("lc");
        stringbuffer.append("=");
        stringbuffer.append(this.languageCode);
        stringbuffer.append("&");
        stringbuffer.append("cv");
        stringbuffer.append("=");
        stringbuffer.append(this.clientVersion);
        stringbuffer.append("&");
        stringbuffer.append("cc");
        stringbuffer.append("=");
        stringbuffer.append(this.countryCode);
        stringbuffer.append("&");
        stringbuffer.append("ua");
        stringbuffer.append("=");
        stringbuffer.append(this.urlEncode(userAgent));
        stringbuffer.append("&");
        stringbuffer.append("uid");
        stringbuffer.append("=");
        stringbuffer.append(userIds[0]);
        stringbuffer.append("&");
        stringbuffer.append("sid");
        stringbuffer.append("=");
        stringbuffer.append(userIds[1]);
        stringbuffer.append("&");
        stringbuffer.append("devi");
        stringbuffer.append("=");
        stringbuffer.append(deviceId);
        stringbuffer.append("&");
        stringbuffer.append("imsi");
        stringbuffer.append("=");
        stringbuffer.append(imsi);
        stringbuffer.append("&");
        stringbuffer.append("imei");
        stringbuffer.append("=");
        stringbuffer.append(imei);
        stringbuffer.append("&");
        stringbuffer.append("icc");
        stringbuffer.append("=");
        stringbuffer.append(icc);
        stringbuffer.append("&");
        stringbuffer.append("conn");
        stringbuffer.append("=");
        stringbuffer.append(this.network);
        stringbuffer.append("&");
        stringbuffer.append("vv");
        stringbuffer.append("=");
        stringbuffer.append(this.vvVersion);
        stringbuffer.append("&");
        stringbuffer.append("aid");
        stringbuffer.append("=");
        stringbuffer.append(aid);
        stringbuffer.append("&");
        stringbuffer.append("osversion");
        stringbuffer.append("=");
        stringbuffer.append(osVersion);
        stringbuffer.append("&");
        stringbuffer.append("mtid");
        stringbuffer.append("=");
        stringbuffer.append(this.urlEncode(mtid));
        stringbuffer.append("&");
        stringbuffer.append("mtxid");
        stringbuffer.append("=");
        stringbuffer.append(this.urlEncode(mtxid));

        stringbuffer.append("&");
        stringbuffer.append("proto");
        stringbuffer.append("=");
        stringbuffer.append(protocol);
        stringbuffer.append("&");
        stringbuffer.append("smid");
        stringbuffer.append("=");
        stringbuffer.append(this.urlEncode(smid));

        stringbuffer.append("&");
        stringbuffer.append("logid");
        stringbuffer.append("=");
        stringbuffer.append(this.urlEncode(logId));

        stringbuffer.append("&");
        stringbuffer.append("cpu");
        stringbuffer.append("=");
        stringbuffer.append(cpu);

        stringbuffer.append("&");
        stringbuffer.append("ram");
        stringbuffer.append("=");
        stringbuffer.append(ram);

        stringbuffer.append("&");
        stringbuffer.append("ndid");
        stringbuffer.append("=");
        stringbuffer.append(ndId);

        stringbuffer.append("&");
        stringbuffer.append("source_info");
        stringbuffer.append("=");
        stringbuffer.append(sourceInfo);

        stringbuffer.append("&");
        stringbuffer.append("dev_name");
        stringbuffer.append("=");
        stringbuffer.append(deviceName);

        stringbuffer.append("&");
        stringbuffer.append("oaid");
        stringbuffer.append("=");
        stringbuffer.append(oaid);

        stringbuffer.append("&");
        stringbuffer.append("ik_appid");
        stringbuffer.append("=");
        stringbuffer.append(appId);

        stringbuffer.append("&");
        stringbuffer.append("atid");
        stringbuffer.append("=");
        stringbuffer.append(atid);

        stringbuffer.append("&");
        stringbuffer.append("ongd");
        stringbuffer.append("=");
        stringbuffer.append(ongd);

        stringbuffer.append("&");
        stringbuffer.append("lca_lang");
        stringbuffer.append("=");
        stringbuffer.append(this.lcaLang);

        stringbuffer.append("&");
        stringbuffer.append("lca_coun");
        stringbuffer.append("=");
        stringbuffer.append(lcaCoun);

        appendExtras(stringbuffer);
        return stringbuffer.toString();

    }

    @NonNull
    public String getMtxid() {
        return mtxid;
    }

    @NonNull
    public String getNdId() {
        return ndId;
    }

    @NonNull
    public String getOaid() {
        return oaid;
    }

    @NonNull
    public String getOngd() {
        return ongd;
    }

    @NonNull
    public String getOsVersion() {
        return osVersion;
    }

    @NonNull
    public String getProtocol() {
        return protocol;
    }

    /**
     * Returns the form-encoded UTF-8 value, for example "a&b c" becomes "a%26b+c".
     */
    private String urlEncode(String value) {
        String encoded = value;
        try {
            encoded = URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            IKLog.e(TAG, "paramEncoder Error: " + value);
        }
        return encoded;
    }

    /**
     * Returns the empty string both when the name is absent and when it is present with a null
     * value.
     */
    @NonNull
    public String getExtra(@NonNull String extraName) {
        String extraValue = this.extras.get(extraName);
        return extraValue == null ? "" : extraValue;
    }

    /**
     * Appends each extra as key=value in HashMap iteration order, which is not insertion order.
     */
    private void appendExtras(@NonNull StringBuffer buffer) {
        // The extras field is public and could be reassigned to null, so it is checked before
        // iterating.
        if (this.extras != null && !this.extras.isEmpty()) {
            for (String key : this.extras.keySet()) {
                // HashMap allows one null key; that entry is skipped entirely.
                if (key != null) {
                    String value = this.extras.get(key);
                    // An "&" is added only when something is already in the buffer, so an extra is
                    // never preceded by a stray separator at the start.
                    if (buffer.length() > 0) {
                        buffer.append("&");
                    }
                    buffer.append(key);
                    buffer.append("=");
                    // A null value is written as an empty value, "key=".
                    if (value == null) {
                        value = "";
                    }
                    buffer.append(value);
                }
            }
        }
    }
}
