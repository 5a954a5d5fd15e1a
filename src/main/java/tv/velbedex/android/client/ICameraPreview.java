/*
 * Lets a camera preview view be linked to its recorder controller and camera, and later released.
 */
package tv.velbedex.android.client;

import tv.velbedex.android.client.camera.RecorderCameraBase;

public interface ICameraPreview {

	void setRecorderController(RecorderController recorderController);

	void release();

	void setRecorderCamera(RecorderCameraBase recorderCamera);

}
