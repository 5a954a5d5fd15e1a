/*
 * Receives finished frames, with separate entry points for H.264 video and AAC audio.
 */
package tv.velbedex.bcencoder.mediarecording;

public interface FrameDispatcher {

	void postH264Frame(TimeStampedFrame uncorrected);
	void postAacFrame(TimeStampedFrame uncorrected);
}
