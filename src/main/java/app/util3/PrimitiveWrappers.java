/*
 * Maps each of the eight primitive types, plus void, to its wrapper class and back. The two
 * mirrored lookup tables are built once in the static initializer and then frozen. wrap and unwrap
 * look a class up and return it unchanged when it has no counterpart, and the type-set methods
 * expose the tables' keys.
 */
package app.util3;

import java.util.Objects;
import markers.Flags;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

@Flags
public final class PrimitiveWrappers {
    public static final Map<Class<?>, Class<?>> primitiveToWrapper;
    public static final Map<Class<?>, Class<?>> wrapperToPrimitive;

    /**
     * Writes one pair into both maps so that they stay inverse. It needs modifiable maps, so
     * passing the frozen public fields throws UnsupportedOperationException.
     */
    public static void register(Map<Class<?>, Class<?>> primitiveToWrapper, Map<Class<?>, Class<?>> wrapperToPrimitive, Class<?> primitive, Class<?> wrapper) {
        primitiveToWrapper.put(primitive, wrapper);
        wrapperToPrimitive.put(wrapper, primitive);
    }

    static {
        // A capacity of 16 holds the nine pairs without resizing, since the threshold is 16 × 0.75
        // = 12. LinkedHashMap keeps the registration order for the key sets.
        Map<Class<?>, Class<?>> toWrapper = new LinkedHashMap<>(16);
        Map<Class<?>, Class<?>> toPrimitive = new LinkedHashMap<>(16);
        register(toWrapper, toPrimitive, boolean.class, Boolean.class);
        register(toWrapper, toPrimitive, byte.class, Byte.class);
        register(toWrapper, toPrimitive, char.class, Character.class);
        register(toWrapper, toPrimitive, double.class, Double.class);
        register(toWrapper, toPrimitive, float.class, Float.class);
        register(toWrapper, toPrimitive, int.class, Integer.class);
        register(toWrapper, toPrimitive, long.class, Long.class);
        register(toWrapper, toPrimitive, short.class, Short.class);
        register(toWrapper, toPrimitive, Void.TYPE, Void.class);
        primitiveToWrapper = Collections.unmodifiableMap(toWrapper);
        wrapperToPrimitive = Collections.unmodifiableMap(toPrimitive);
    }

    public static Set<Class<?>> primitiveTypes() {
        return primitiveToWrapper.keySet();
    }

    public static boolean isWrapperType(Class<?> cls) {
        return wrapperToPrimitive.containsKey(Objects.requireNonNull(cls));
    }

    public static Set<Class<?>> wrapperTypes() {
        return wrapperToPrimitive.keySet();
    }

    /**
     * For example, wrap(int.class) gives Integer.class, while wrap(String.class) returns
     * String.class itself. A null argument throws NullPointerException.
     */
    public static <T> Class<T> wrap(Class<T> cls) {
        Objects.requireNonNull(cls);
        Class wrapper = primitiveToWrapper.get(cls);
        return wrapper != null ? wrapper : cls;
    }

    public static <T> Class<T> unwrap(Class<T> cls) {
        Objects.requireNonNull(cls);
        Class primitive = wrapperToPrimitive.get(cls);
        return primitive != null ? primitive : cls;
    }
}
