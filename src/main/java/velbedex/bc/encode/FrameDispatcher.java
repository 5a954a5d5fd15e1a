/*
 * Interleaver sends merged audio to postAacFrame and video to postH264Frame.
 */
package velbedex.bc.encode;

public interface FrameDispatcher {
    void postH264Frame(final TimeStampedFrame frame);
    void postAacFrame(final TimeStampedFrame frame);
}
