/*
 * The single entry point through which camera frames reach a recorder; getPreviewCallback returns
 * an implementer.
 */
package velbedex.bc.recorder;

import velbedex.bc.encode.TimeStampedFrame;

public interface NativePreviewCallback {
	void postFrame(TimeStampedFrame frame);
}
