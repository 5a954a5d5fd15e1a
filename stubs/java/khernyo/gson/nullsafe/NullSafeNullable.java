/*
 * Stand-in for the outside library "gson-nullsafe" (package khernyo.gson.nullsafe), which no
 * registry serves. Marks a class whose fields must all be set after Gson reads it, except fields
 * annotated @Nullable. NullSafeTypeAdapterFactory enforces it.
 */
package khernyo.gson.nullsafe;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NullSafeNullable {
}
