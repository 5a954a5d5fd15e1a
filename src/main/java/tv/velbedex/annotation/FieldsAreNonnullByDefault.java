/*
 * Declares a marker annotation with no members, retained at runtime so reflection can read it.
 */
package tv.velbedex.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(value = RetentionPolicy.RUNTIME)
public @interface FieldsAreNonnullByDefault {
}
