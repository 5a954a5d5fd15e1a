/*
 * Static build-type hooks whose bodies are empty, so calling them does nothing.
 */
package tv.velbedex.utils;

public class Crash {

  private Crash() {}

  public static void ifTestBuild() { }

  public static void ifDebugBuild() { }

}
