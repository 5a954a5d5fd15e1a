/*
 * Sets a camera up for recording. The constructor picks a preview size from the camera's supported
 * list and applies it, then reads back the size the camera reports. It sizes the NV21 preview
 * buffer from that reported size, chooses the encoded resolution, and sets the frame rate and
 * preview format. The getters then return these fixed values. onSurfaceCreated hands the camera to
 * the recorder as the buffer receiver, and setPreviewCallback stores the native callback in an
 * inherited field.
 */
package velbedex.bc.camera;

import android.graphics.ImageFormat;

import java.util.List;

import velbedex.bc.encode.video.VideoResolution;
import velbedex.bc.preview.CameraPreview;
import velbedex.bc.preview.ICameraPreview;
import velbedex.bc.recorder.NativePreviewCallback;
import velbedex.bc.recorder.Recorder;

class RecorderCameraNormal extends RecorderCameraBase {

    /**
     * Target preview rate in frames per second, used by getFrameRate when no supported range
     * contains it.
     */
    private static final int BASE_FRAME_RATE = 15;

    private static final VideoResolution
        QVGA = new VideoResolution(320, 240),
        CIF = new VideoResolution(352, 288),
        BASE = new VideoResolution(768, 512);

    private final VideoResolution previewResolution; // out, what camera would provide
    private final VideoResolution encodedResolution; // out, in what resolution camera data is encoded
    private final int frameRate; // out

    RecorderCameraNormal(Camera camera, CameraType cameraType, CameraPreview preview) throws CameraCreationError {
        super(camera, cameraType, preview);

        VideoResolution desiredPreviewSize = getPreviewSize(camera.getPreviewSizes());
        camera.setPreviewSize(desiredPreviewSize.width, desiredPreviewSize.height);

        // Read back from the camera instead of reusing the requested size, so the buffer size and
        // encoded resolution follow what the camera reports.
        previewResolution = camera.getPreviewSize();

        // NV21 uses 12 bits per pixel, so 320x240 gives 320*240*12/8 = 115200 bytes; the
        // multiplication is done before dividing by 8, so nothing is truncated early.
        previewBufferSize = previewResolution.width * previewResolution.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;

        // encode in CIF only when the camera delivers CIF, otherwise QVGA
        encodedResolution = CIF.equals(previewResolution) ? CIF : QVGA;

        frameRate = getFrameRate(camera);
        camera.setPreviewFrameRate(frameRate);

        // NV21 here matches the format used for the buffer size computed above.
        camera.setPreviewFormat(ImageFormat.NV21);
    }

    @Override
    public VideoResolution getPreviewResolution() {
        return previewResolution;
    }

    @Override
    public VideoResolution getEncodedResolution() {
        return encodedResolution;
    }

    @Override
    public int getFrameRate() {
        return frameRate;
    }

    @Override
    public void onSurfaceCreated(Recorder recorder) {
        recorder.setCallbackBufferReceiver(camera);
    }

    @Override
    public void setPreviewCallback(final ICameraPreview cameraPreview, NativePreviewCallback previewCallback) {
        this.previewCallback = previewCallback;
    }

    @Override
    public boolean supportsHls() {
        return false;
    }

    @Override
    public boolean isPreviewResolutionCorrect() {
        // True only for a width of 320; a CIF (352) or BASE (768) preview returns false.
        return previewResolution.width == QVGA.width;
    }

    @Override
    public double getAspectRatio() {
        // The cast comes before the division to avoid integer division: 320/240 gives 1.333, not
        // 1.
        return (double)previewResolution.width / previewResolution.height;
    }

    private VideoResolution getPreviewSize(List<VideoResolution> previewSizes) {
        // Preference order is QVGA, then CIF, then BASE, with QVGA returned even when none is
        // listed; contains relies on VideoResolution.equals.
        return previewSizes.contains(QVGA) ? QVGA : previewSizes.contains(CIF) ? CIF : previewSizes.contains(BASE) ? BASE : QVGA;
    }

    // Picks BASE_FRAME_RATE if any supported range contains it, otherwise the closest bound seen last
    private int getFrameRate(Camera camera) {
        int result = BASE_FRAME_RATE;

        // Bounds are divided by 1000, so {7000, 30000} becomes 7..30, which contains 15. For
        // ranges {20000, 30000} then {5000, 10000}, the result is 20 and then 10. An empty list
        // keeps 15.
        List<int[]> range = camera.getSupportedPreviewFpsRange();
        for (int[] r : range) {
            Integer minFps = r[0] / 1000;
            Integer maxFps = r[1] / 1000;

            if (minFps <= BASE_FRAME_RATE && maxFps >= BASE_FRAME_RATE) {
                result = BASE_FRAME_RATE;
                break;
            } else if (minFps > BASE_FRAME_RATE) {
                result = minFps;
            } else if (maxFps < BASE_FRAME_RATE) {
                result = maxFps;
            }
        }

        return result;
    }

}
