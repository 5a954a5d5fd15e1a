/*
 * Shared boxed constants: a null Double, the Integer 312 and false.
 */
package tv.velbedex.player;

public final class Defaults {

    public static final Double unsetDouble = null;

    public static final Integer defaultValue = 312;

    public static final Boolean defaultFlag = false;

}
