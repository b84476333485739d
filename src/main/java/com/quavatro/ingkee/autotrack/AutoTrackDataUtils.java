/*
 * Fragment helpers that work on any object: isFragment compares class names up the hierarchy,
 * isGlideFragment checks the package prefix, and generateFragmentKey builds a key for one
 * instance.
 */
package com.quavatro.ingkee.autotrack;

/**
 * Fragment checks by class name, so neither fragment library has to be on the classpath.
 */
public class AutoTrackDataUtils {

    public static boolean isFragment(Object object) {
        if (object == null) {
            return false;
        }
        // Superclasses are checked too, so an app's subclass several levels down still counts as a
        // fragment.
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            String name = c.getName();
            if ("android.app.Fragment".equals(name) || "androidx.fragment.app.Fragment".equals(name)
                    || "android.support.v4.app.Fragment".equals(name)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isGlideFragment(Object object) {
        return object != null && object.getClass().getName().startsWith("com.bumptech.glide");
    }

    public static String generateFragmentKey(Object object) {
        // Uses the identity hash rather than hashCode, so two equal fragments still get different
        // keys; a null object throws.
        return object.getClass().getName() + "@" + System.identityHashCode(object);
    }
}
