/*
 * Holds two public constants, an int and a String, for other code.
 */
package tv.velbedex.android;

/**
 * Constants
 */
public final class Consts {
	
	public static final int XORKEY = 0xff;
    public static final String OBFHEXCRYPTKEY = "YOUR_OBFHEXCRYPTKEY";
}
