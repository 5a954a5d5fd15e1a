package velbedex.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks fields of the annotated package as nonnull by default.
 */
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface FieldsAreNonnullByDefault {}
