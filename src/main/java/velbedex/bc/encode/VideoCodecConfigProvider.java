/*
 * Declares getNewConfig, returning a VideoCodecConfig, and signalConfigCompleted, taking nothing.
 */
package velbedex.bc.encode;

public interface VideoCodecConfigProvider {
    VideoCodecConfig getNewConfig();
    void signalConfigCompleted();
}
