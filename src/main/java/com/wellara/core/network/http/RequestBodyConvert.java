/*
 * Builds OkHttp request bodies from request parameters in four shapes: form fields, a JSON body,
 * plain text holding a map's JSON, and raw bytes. The form converter serialises the whole
 * BaseRequest to JSON to collect its common fields, then adds each reqBody entry. The other
 * converters read only the map they are given and send an empty body when it is empty.
 */
package com.wellara.core.network.http;

import com.wellara.core.network.model.BaseRequest;
import com.wellara.core.network.utils.NetworkLogger;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.util.Iterator;
import java.util.Map;

import json.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

public final class RequestBodyConvert {

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    public static final MediaType TEXT = MediaType.parse("text/plain; charset=utf-8");
    public static final MediaType TEXT_ONLY = MediaType.parse("text/plain");

    /**
     * 将BaseRequest 中的参数转换成表单请求参数
     *
     * @param request 请求的参数
     * @return RequestBody 表单形式的请求body
     */
    public static RequestBody convertForForm(BaseRequest request) {
        FormBody.Builder builder = new FormBody.Builder();

        // 先设置请求的公参，即BaseRequest本身参数
        String json = JsonParser.toJson(request);
        NetworkLogger.d(json);
        try {
            JSONObject jsonObj = new JSONObject(json);
            // Each top-level key of the serialised request becomes a form field. A JSONException
            // is printed and ends this loop, so later common fields are not added, but the reqBody
            // fields below still are.
            Iterator iterator = jsonObj.keys();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                builder.add(key, jsonObj.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 设置请求的业务参数
        if (request.reqBody != null) {
            Iterator iterator = request.reqBody.keySet().iterator();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                // FormBody.Builder.add appends, so a reqBody key that matches a common field adds
                // a second field with the same name rather than replacing it.
                builder.add(key, request.reqBody.get(key).toString());
            }
        }

        return builder.build();
    }

    /**
     * 将reqBody参数转换为Json格式的请求body
     */
    public static RequestBody convertForJSON(BaseRequest param) {
        String json = "";
        // A null or empty reqBody yields an empty string body, still labelled as JSON.
        if (param.reqBody != null && param.reqBody.size() > 0) {
            json = JsonParser.toJson(param.reqBody);
        }

        return RequestBody.create(JSON, json);
    }

    public static RequestBody mapForBody(Map<String, Object> map) {
        String json = "";
        if (map.size() > 0) {
            json = JsonParser.toJson(map);
        }

        return RequestBody.create(TEXT, json);
    }

    public static RequestBody convertForByte(Map<String, Object> maps) {
        byte[] bytes = {};
        Iterator iterator = maps.keySet().iterator();
        // The map may hold at most one entry, and its value is cast to byte[]. An empty map gives
        // a zero-byte body, and a value of another type fails the cast with ClassCastException.
        if (maps.size() > 1) {
            throw new IllegalArgumentException("byteParam只能存在唯一一个byte[]参数");
        }
        while (iterator.hasNext()) {
            bytes = (byte[]) maps.get(iterator.next());
        }
        return RequestBody.create(TEXT, bytes);
    }
}
