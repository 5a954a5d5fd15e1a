/*
 * Stand-in for the outside library "gson-nullsafe" (package khernyo.gson.nullsafe), which no
 * registry serves. Marks a class whose quince.Optional fields become Optional.absent() when the
 * JSON lacks them, while all other fields must be set. NullSafeTypeAdapterFactory enforces it.
 */
package khernyo.gson.nullsafe;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NullSafeOptional {
}
