/*
 * Reads the generic type arguments that an object's class supplies to the interfaces it directly
 * implements, such as the T of a callback, and returns those that are plain classes.
 */
package com.wellara.core.network.utils;

import androidx.annotation.RestrictTo;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class ReflectUtils {

    @NonNull
    public static ArrayList<Class<?>> getGenericClasses(@Nullable Object object) {
        ArrayList<Class<?>> ret = new ArrayList<>();

        // A null object or a class with no direct interfaces throws a bare Throwable that the
        // outer catch swallows. Failures here therefore return an empty list rather than an
        // exception.
        try {
            if (object == null){
                throw new Throwable();
            }

            Class<?> cls = object.getClass();
            Type[] ifs = cls.getGenericInterfaces();
            if (ifs.length <= 0 ){
                throw new Throwable();
            }

            for (Type inf : ifs) {
                if (inf instanceof ParameterizedType) {
                    Type[] arg = null;

                    try {
                        arg = ((ParameterizedType) inf).getActualTypeArguments();
                    } catch (Throwable e) {
                    }

                    if (arg != null){
                        for (Type a: arg) {
                            // Only concrete Class arguments are kept; wildcards, type variables
                            // and parameterised types such as List<String> are skipped. An
                            // anonymous NetworkCallbackV2<List<String>> gives an empty list, while
                            // NetworkCallbackV2<BaseModel> gives [BaseModel].
                            if (a instanceof Class) {
                                ret.add((Class<?>) a);
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {

        }

        return ret;
    }
}
