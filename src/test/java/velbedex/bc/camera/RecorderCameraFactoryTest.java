/*
 * Builds a RecorderCameraFactory over Robolectric's camera with one back camera registered, then
 * checks what create returns for the software path and that the hardware path throws
 * CameraCreationError. The two tests differ only in create's second argument.
 */
package velbedex.bc.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.hardware.Camera;
import android.view.Surface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import velbedex.bc.encode.video.VideoResolution;
import velbedex.bc.preview.CameraPreview;

/**
 * The camera set-up of the broadcaster on Robolectric's camera (one back camera, preview sizes
 * 320x240 and 640x480, no video encoder).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RecorderCameraFactoryTest {

    private RecorderCameraFactory factory;

    @Before
    public void setUp() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers the back camera as id 0, the only camera the factory can find.
        ShadowCamera.addCameraInfo(0, back);
        // The factory opens the default camera type, renders into a CameraPreview on the
        // application, and uses rotation 0 with its last flag off.
        factory = new RecorderCameraFactory(CameraType.DEFAULT, new CameraPreview(RuntimeEnvironment.getApplication()),
                Surface.ROTATION_0, false);
    }

    @Test
    public void softwarePathEncodesTheQvgaPreview() throws CameraCreationError {
        RecorderCamera camera = factory.create(false, false);

        assertEquals(new VideoResolution(320, 240), camera.getPreviewResolution());
        assertEquals(new VideoResolution(320, 240), camera.getEncodedResolution());
        // The software path runs at 15 frames per second at QVGA.
        assertEquals(15, camera.getFrameRate());
        assertTrue(camera.isPreviewResolutionCorrect());
        assertFalse(camera.supportsHls());
    }

    /**
     * BroadcasterFactory falls back to software encoding on this error.
     */
    @Test
    public void hardwarePathWithoutEncoderFails() {
        try {
            // fail() is reached only if create returns; catching the error, with an empty catch,
            // is the passing case.
            factory.create(false, true);
            fail();
        } catch (CameraCreationError expected) {
        }
    }
}
