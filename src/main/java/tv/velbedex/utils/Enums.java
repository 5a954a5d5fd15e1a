/*
 * Parses an enum constant by its exact, case-sensitive name, returning the caller's default when
 * no constant matches.
 */
package tv.velbedex.utils;

public final class Enums {

  private Enums() {
  }

  public static <E extends Enum<E>> E getEnum(String str, Class<E> clazz, E def) {
    try {
      return Enum.valueOf(clazz, str);
    } catch (IllegalArgumentException e) {
      return def;
    }
  }

}
