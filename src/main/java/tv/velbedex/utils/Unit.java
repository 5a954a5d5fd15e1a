package tv.velbedex.utils;

/**
 * Represents the 'void' type with a nonzero member.
 * May be used with API calls where only the success or failure should be watched.
 */
public final class Unit {

  public static final Unit unit = new Unit();

  private Unit() {}

}
