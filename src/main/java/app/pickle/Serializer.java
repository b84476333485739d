/*
 * Converts objects to JSON text and back into a requested reflective type.
 */
package app.pickle;

import java.lang.reflect.Type;

public interface Serializer {
    <T> T fromJson(String str, Type type);
    <T> String toJson(T t);
}
