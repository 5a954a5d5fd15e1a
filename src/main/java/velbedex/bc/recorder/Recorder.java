/*
 * What callers can do with a recorder: start, stop and destruct it, mute it, and set its camera,
 * frame sizes and codec. It also inherits the codec-config methods of VideoCodecConfigProvider.
 */
package velbedex.bc.recorder;

import velbedex.bc.camera.Camera;
import velbedex.bc.encode.VideoCodecConfigProvider;
import velbedex.bc.encode.video.MediaCodecDesc;
import velbedex.bc.encode.video.VideoResolution;

public interface Recorder extends VideoCodecConfigProvider {
	void start();

	void stop();

	void muteAudio(boolean isMute);

	void destruct();

	NativePreviewCallback getPreviewCallback();

	void setCallbackBufferReceiver(Camera camera);

	void setPreviewFrameParams(VideoResolution previewSize, VideoResolution encodedSize, int frameSize);

	void setCodec(MediaCodecDesc mediaCodecDesc);
}
