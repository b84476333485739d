/*
 * Wraps a response entity of a given class. parserBody converts a JSON string into that class with
 * JsonParser and reports whether a non-null entity resulted, which getResultEntity then returns.
 */
package com.wellara.core.network.model;

import json.JsonParser;

import org.json.JSONObject;

public class BaseResponse<E> {

    public Class<E> mEntityClass;
    public E resultEntity;

    public BaseResponse(Class<E> cls) {
        mEntityClass = cls;
    }

    public E getResultEntity() {
        return resultEntity;
    }

    @Deprecated
    public boolean parserBody(String body, JSONObject jsonObject) {
        return parserBody(body);

    }

    public boolean parserBody(String body) {
        resultEntity = JsonParser.fromJson(body, mEntityClass);
        return resultEntity != null;
    }

}
