/*
 * Declares an empty final class that has no declared fields, methods or constructors.
 */
package tv.velbedex.build;

public final class BuildPlaceholder {
}
