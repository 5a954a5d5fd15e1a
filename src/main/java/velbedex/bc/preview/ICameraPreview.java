/*
 * Contract for a preview surface: resolutions, a listener, recording start and stop signals, and
 * release.
 */
package velbedex.bc.preview;

import velbedex.bc.encode.video.VideoResolution;

public interface ICameraPreview {

	public void setResolution(VideoResolution previewResolution, VideoResolution encodedResolution);

	public void setListener(PreviewListener listener);

	public void release();

	void startRecording();

	void stopRecording();

}
