/*
 * Network kind passed through to the recorder factory when components are built.
 */
package velbedex.bc;

public enum NetworkType {
    None, Mobile, Wifi
}
