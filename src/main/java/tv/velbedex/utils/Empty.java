package tv.velbedex.utils;

/**
 * Just an empty class to hold doNothing().
 */
public class Empty {
    
    /**
     * The private constructor prevents instances.
     */
    private Empty() { }
    
    /**
     * Has no effect.
     */
    public static void doNothing() { }
    
}
