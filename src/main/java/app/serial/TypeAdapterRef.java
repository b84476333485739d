package app.serial;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation that indicates a reference to an adapter class, on a type or a field.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface TypeAdapterRef {
    /**
     * The referenced adapter class.
     */
    Class<?> value();

    /**
     * Whether the adapter is made null-safe. Defaults to {@code true}.
     */
    boolean nullSafe() default true;
}
