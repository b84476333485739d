package com.wellara.core.network.model;

import com.wellara.core.network.IKNetworkManager;

import java.util.Map;

/**
 * One request for IKNetworkManager. The plumbing fields are transient, so a form request
 * (RequestBodyConvert.convertForForm serialises the whole request) carries only the business
 * fields of a subclass.
 */
public class BaseRequest {

    /**
     * A subclass field meant for the form must be non-transient; a plumbing field must be
     * transient, as these are.
     */
    public transient String reqUrl;

    public transient IKNetworkManager.REQ_TYPE reqType;

    public transient IKNetworkManager.BUILD_TYPE buildType;

    public transient Map<String, Object> reqBody;

    // BYTE body: a single "bytes" -> byte[] entry.
    public transient Map<String, Object> extInfo;

    public transient Map<String, String> headers;

    // Typed callbacks get the parsed entity; false hands the raw body string on.
    public transient boolean needParse = true;
}
