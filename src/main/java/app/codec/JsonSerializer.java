/*
 * Implements Serializer by passing objects to JsonParser and back. fromJson needs the reflective
 * target Type to build its result.
 */
package app.codec;

import java.lang.reflect.Type;

import app.pickle.Serializer;
import json.JsonParser;

public class JsonSerializer implements Serializer {

    @Override
    public <T> String toJson(T payload) {
        return JsonParser.toJson(payload);
    }

    @Override
    public <T> T fromJson(String json, Type OriginClazz) {
        return JsonParser.fromJson(json, OriginClazz);
    }
}
