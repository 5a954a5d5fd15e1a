/*
 * Runs PhoneCalibratingScreen under Robolectric. One test fakes a back camera and drives a full
 * calibration until the activity finishes. It then checks the result code, that no video support
 * info was stored and that no further calibration intent is produced. The other test checks that a
 * surface created for a preview replaced by pause and resume leaves the tester thread unstarted.
 */
package tv.velbedex.recordtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import tv.velbedex.android.client.HWDep;
import tv.velbedex.android.client.MediaRecorderUtils;
import tv.velbedex.velbedex.helper.VelbedexCamera;

/**
 * The recorder calibration on Robolectric's camera and MediaRecorder, which write no file: every
 * mode's test recording has no H.264 configuration for the native parser to find, so no mode is
 * supported and the screen ends as calibrated with no results kept.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneCalibratingScreenTest {

    @Test
    public void calibrationTriesEveryModeAndFinishes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registers a back-facing camera at index 0 and declares the camera feature before
        // HWDep.initialize runs. With both in place, createIntent still gives an intent here,
        // unlike at the end of the test.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        HWDep.initialize(app);

        ActivityController<PhoneCalibratingScreen> controller =
                Robolectric.buildActivity(PhoneCalibratingScreen.class, PhoneCalibratingScreen.createIntent(app)).setup();
        // setup() does not report window focus, so it is sent separately.
        controller.windowFocusChanged(true);
        PhoneCalibratingScreen screen = controller.get();
        // Robolectric's fake surface holder never creates a surface by itself, so each registered
        // callback is told of one by hand, using the current preview's holder.
        for (SurfaceHolder.Callback callback : shadowOf(screen.preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(screen.preview.getHolder());
        }

        // Each turn runs the main looper's queued work and then sleeps 10 ms so that work on other
        // threads can progress. 2000 turns bound the wait at roughly 20 seconds of sleep.
        for (int i = 0; i < 2000 && !screen.isFinishing(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        if (!screen.isFinishing()) fail("calibration did not finish");
        assertEquals(3, screen.progressBar.getMax());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // With no mode supported, nothing is kept for the default camera at 320x240. createIntent
        // gave an intent at the start and gives null now, so a finished calibration is remembered.
        assertNull(RecordTester.getVideoSupportInfo(app, VelbedexCamera.CameraType.DEFAULT, MediaRecorderUtils.VIDEO_320x240));
        assertNull(PhoneCalibratingScreen.createIntent(app));
    }

    @Test
    public void theSurfaceOfAPausedPreviewStartsNoTest() {
        HWDep.initialize(RuntimeEnvironment.getApplication());
        ActivityController<PhoneCalibratingScreen> controller =
                Robolectric.buildActivity(PhoneCalibratingScreen.class).setup();
        controller.windowFocusChanged(true);
        PhoneCalibratingScreen screen = controller.get();
        // Keeps the view from before pause and resume, so that its old holder's callbacks can be
        // fired after the screen has moved past it.
        SurfaceView old = screen.preview;
        controller.pause().resume();
        for (SurfaceHolder.Callback callback : shadowOf(old).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(old.getHolder());
        }
        // A surface created on the stale view must leave testerThread unset.
        assertNull(screen.testerThread);
    }
}
