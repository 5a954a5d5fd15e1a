/*
 * Interface pairing a supplier of VideoCodecConfig values with a separate no-argument completion
 * signal.
 */
package tv.velbedex.bcencoder.mediarecording;

public interface VideoCodecConfigProvider {

	void signalConfigCompleted();

	VideoCodecConfig getNewConfig();

}
