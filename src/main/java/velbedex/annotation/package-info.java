/**
 * Applies the nonnull-by-default markers for fields and methods to this package.
 */
@FieldsAreNonnullByDefault
@MethodsAreNonnullByDefault
package velbedex.annotation;
