/*
 * Checks which recording setups the device supports, running at most one test at a time under
 * testLock. testVideo starts a VideoTesterThread and joins it. That thread opens the camera, shows
 * a preview on the given surface, then records about one second of H.264 in MPEG-4 to a file or a
 * given descriptor. For file runs it also calls native parseConfigFrames and requires avc to be
 * non-null. File results and the audio result are stored as JSON in shared preferences, and the
 * getters read them back, returning null when absent.
 */
package tv.velbedex.recordtest;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;

import tv.velbedex.android.VelbedexActivity;
import tv.velbedex.android.client.MediaRecorderUtils;
import tv.velbedex.velbedex.helper.VelbedexCamera;

public class RecordTester {

    private static final String TAG = "RecordTester";

    public static final String PREFERENCES_NAME = "velbedex_recorder";
    /**
     * Video keys combine the camera type and the quality number; for quality 5 the key ends in
     * "_5".
     */
    public static final String PREF_VIDEO_KEY = "hq_video_%s_%d";
    public static final String PREF_AUDIO_KEY = "hq_audio";

    public static final String JSON_CONFIG_FRAME = "config_frame";
    public static final String JSON_SUPPORTED = "supported";
    public static final String JSON_VIDEO_ENCODER = "video_encoder";
    public static final String JSON_CAMERA = "camera";
    public static final String JSON_VIDEO_QUALITY = "video_quality";


    private static final int TEST_AUDIO_ENCODER = MediaRecorder.AudioEncoder.AMR_NB;
    // Warning: Audio encoder must be supported on all platforms, so test uses this one.

    private static final int TEST_OUTPUT_FORMAT = MediaRecorder.OutputFormat.MPEG_4;
    // For /video/ only

    private static final int TEST_VIDEO_ENCODER = MediaRecorder.VideoEncoder.H264;

    private static final int TEST_VIDEO_SOURCE = MediaRecorder.VideoSource.CAMERA;
    /**
     * For example, a data directory "/d" and quality 3 give "/d/test_3.mp4"; the audio probe uses
     * 100 in place of the quality.
     */
    private static final String TEST_FILE = "%s/test_%d.mp4";
    private static final int TEST_FRAME_RATE = 15;

    /**
     * Chosen once when the class is loaded, from whether a front-facing camera is available.
     */
    final static int TEST_AUDIO_SOURCE = VelbedexCamera.isFrontFacingCameraAvailable() ? MediaRecorder.AudioSource.CAMCORDER : MediaRecorder.AudioSource.DEFAULT;

    /**
     * Held for the whole of each test; waitForTest uses it to wait for the test in progress.
     */
    private static Object testLock = new Object();

    /**
     * getResult copies whatever reference this holds into every result, so results can share the
     * same array.
     */
    static byte[] avc;
    private static byte[] asc;

    public static byte[] getAvc() {
        return avc;
    }

    public static byte[] getAsc() {
        return asc;
    }

    static {
        // The library loads when the class is first used, and a load failure throws
        // UnsatisfiedLinkError at that point.
        System.loadLibrary("Native");
    }

    /**
     * Called only for file runs; a null avc after this call marks the test as failed.
     */
    public static native void parseConfigFrames(String fileName);

    /**
     * Runs one video test. The camera and recorder error callbacks interrupt this thread, which
     * cuts short its one-second sleep.
     */
    static class VideoTesterThread extends Thread implements Camera.ErrorCallback, MediaRecorder.OnErrorListener {
        private SurfaceHolder sHolder;
        private VelbedexCamera.CameraType cameraType;
        private int videoQuality;
        private boolean socketTest;
        private FileDescriptor fd;
        /**
         * Never changed, so every result reports the H.264 encoder.
         */
        private int videoEncoder = TEST_VIDEO_ENCODER;
        /**
         * Becomes true only when stop() returns, and for file runs only when avc is also non-null.
         */
        private boolean success;
        private String dataDir;
        private static final int TEST_DURATION = 1000;

        @Override
        public void onError(MediaRecorder mediaRecorder, int error, int extra) {
            Log.e(TAG, "### MediaRecorder error " + error);
            synchronized (this) {
                // An interrupt during the sleep skips setting success, but the run still goes on
                // to the parse step in file mode.
                interrupt();
            }
        }

        @Override
        public void onError(int error, Camera camera) {
            // An error code of 0 is ignored.
            if (error != 0) {
                Log.e(TAG, String.format("### Camera error %d", error));
                synchronized (this) {
                    interrupt();
                }
            }
        }

        /**
         * Socket mode: records into fd, so there is no file to create, parse or delete.
         */
        public VideoTesterThread(VelbedexCamera.CameraType cameraType, SurfaceHolder sHolder, int videoQuality, FileDescriptor fd) {
            this.cameraType = cameraType;
            this.sHolder = sHolder;
            this.videoQuality = videoQuality;
            this.fd = fd;
            this.socketTest = true;
            this.success = false;
        }

        /**
         * File mode: records to a file under dataDir and deletes it afterwards.
         */
        public VideoTesterThread(VelbedexCamera.CameraType cameraType, SurfaceHolder sHolder, int videoQuality, String dataDir) {
            this.cameraType = cameraType;
            this.sHolder = sHolder;
            this.videoQuality = videoQuality;
            this.dataDir = dataDir;
            this.socketTest = false;
            this.success = false;
        }

        @Override
        public void run() {
            Log.i(TAG, "run test, cameraType: " + cameraType + ", videoQuality:" + videoQuality);
            String testFileName = null;
            if (!socketTest) {
                testFileName = String.format(TEST_FILE, dataDir, videoQuality);
                // Creates the data directory if needed, so setOutputFile can create the file.
                new File(testFileName).getParentFile().mkdirs();
            }
            
            Camera camera = null;
            try {
                Log.d(TAG, "open camera");
                camera = VelbedexCamera.openCamera(cameraType);
                if (camera == null) {
                    // The outer finally still runs and deletes the test file in file mode.
                    return;
                }
                
                int w = MediaRecorderUtils.getVideoWidth(videoQuality);
                int h = MediaRecorderUtils.getVideoHeight(videoQuality);
                
                try {
                    // The preview has to be running and the camera unlocked before
                    // MediaRecorder.setCamera can take it over.
                    camera.setErrorCallback(this);
                    
                    MediaRecorderUtils.setClosestPreviewSize(camera, videoQuality);
                    camera.setPreviewDisplay(sHolder);
                    camera.startPreview();
                    camera.unlock();
                } catch (IOException e) {
                    Log.e(TAG, String.format("%s: %s", e.getClass().getSimpleName(), e.getMessage()));
                    return;
                } catch (Throwable t) {
                    Log.e(TAG, String.format("%s: %s", t.getClass().getSimpleName(), t.getMessage()));
                    return;
                }
                
                MediaRecorder recorder = new MediaRecorder();
                try {
                    // MediaRecorder needs this order: sources, then output format, then size, rate
                    // and encoders, then output and prepare.
                    recorder.setCamera(camera);
                    recorder.setAudioSource(TEST_AUDIO_SOURCE);
                    recorder.setVideoSource(TEST_VIDEO_SOURCE);
                    recorder.setOutputFormat(TEST_OUTPUT_FORMAT);
                    recorder.setVideoSize(w, h);
                    recorder.setVideoFrameRate(TEST_FRAME_RATE);
                    recorder.setAudioEncoder(TEST_AUDIO_ENCODER);
                    recorder.setVideoEncoder(TEST_VIDEO_ENCODER);
                    
                    if (socketTest) {
                        recorder.setOutputFile(fd);
                    } else {
                        recorder.setOutputFile(testFileName);
                    }
                    recorder.setPreviewDisplay(sHolder.getSurface());
                    
                    recorder.setOnErrorListener(this);
                    recorder.prepare();
                    Log.d(TAG, "recorder prepared");
                    recorder.start();
                    // Records for TEST_DURATION, 1000 ms, unless an error callback interrupts the
                    // sleep.
                    Thread.sleep(TEST_DURATION);
                    recorder.stop();
        
                    success = true;
                } catch (IllegalStateException ise) {
                    Log.e(TAG, "", ise);
                    return;
                } catch (IOException ioe) {
                    Log.e(TAG, "", ioe);
                    return;
                } catch (InterruptedException e) {
                    // Unlike the other failures, an interruption does not return, so success stays
                    // false and parsing still runs.
                    Log.i(TAG, "", e);
                } catch (RuntimeException e) {
                    Log.e(TAG, "", e);
                    return;
                } finally {
                    Log.d(TAG, "release recorder");
                    // Runs on every path, and lock() takes the camera back from the recorder
                    // before the outer finally releases it.
                    recorder.reset();
                    recorder.release();
                    camera.lock();
                }
                
                
                if (!socketTest) {
                    parseConfigFrames(testFileName);
                    if (avc == null) {
                        Log.w(TAG, "AVC configframe null!");
                        success = false;
                    }
                }
            } finally {
                if (camera != null) {
                    camera.release();
                    Log.d(TAG, "release camera");
                }
                if (!socketTest) {
                    // The test file is deleted after every file-mode run, including failed ones.
                    new File(testFileName).delete();
                }
            }
        }
        
        /**
         * Meant to be read after the thread has ended; it reports the camera type, quality and
         * outcome.
         */
        public MediaRecorderUtils.RecorderVideoInfo getResult() {
            MediaRecorderUtils.RecorderVideoInfo result = new MediaRecorderUtils.RecorderVideoInfo();
            result.selectedVideoEncoder = videoEncoder;
            result.resolutionIsSupported = success;
            result.avcConfigFrame = avc;
            result.camera = cameraType;
            result.quality = videoQuality;
            return result;
        }
    }

    public static MediaRecorderUtils.RecorderVideoInfo testVideo(VelbedexActivity context, VelbedexCamera.CameraType cameraType, SurfaceHolder sHolder, int videoQuality) {
        return testVideo(context, cameraType, sHolder, videoQuality, null);
    }

    /**
     * A non-null fd selects a socket run, and null selects a file run under the application's data
     * directory.
     */
    public static MediaRecorderUtils.RecorderVideoInfo testVideo(VelbedexActivity context, VelbedexCamera.CameraType cameraType, SurfaceHolder sHolder, int videoQuality, FileDescriptor fd) {
        synchronized (testLock) {
            VideoTesterThread testerThread;
            if (fd != null) {
                testerThread = new VideoTesterThread(cameraType, sHolder, videoQuality, fd);
            } else {
                String dataDir = context.getVelbedexApplication().getDataDirPath();
                testerThread = new VideoTesterThread(cameraType, sHolder, videoQuality, dataDir);
            }
            testerThread.start();
            try {
                // An InterruptedException from join is swallowed, and the result is read right
                // after.
                testerThread.join();
            } catch (InterruptedException e) {
                /* Ignored */
            }
            
            MediaRecorderUtils.RecorderVideoInfo result = testerThread.getResult();
            // Only file runs are stored; socket runs are only returned.
            if (fd == null) {
                String jsonResult = result.toJSON().toString();
                SharedPreferences.Editor edit = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
                edit.putString(String.format(PREF_VIDEO_KEY, cameraType.toString(), videoQuality), jsonResult);
                edit.commit();
                Log.d(TAG, String.format("Test result: %s", result.toJSON().toString()));
            }
            return result;
        }
    }

    /**
     * Only AMR-NB is actually probed. AMR-WB and AAC are always marked unsupported, so the
     * selected encoder is AMR_NB or left unset.
     */
    public static synchronized MediaRecorderUtils.RecorderAudioInfo testAudio(VelbedexActivity context) {
        synchronized (testLock) {
            String dataDir = context.getVelbedexApplication().getDataDirPath();
            Log.d(TAG, "dataDir: " + dataDir);
            MediaRecorderUtils.RecorderAudioInfo result = new MediaRecorderUtils.RecorderAudioInfo();
            result.supportsAudioAmrNb = testAudioEncoder(dataDir, MediaRecorder.AudioEncoder.AMR_NB, MediaRecorder.OutputFormat.MPEG_4);
            result.supportsAudioAmrWb = false;
            result.supportsAudioAAC = false;
            if (result.supportsAudioAmrNb) {
                result.selectedAudioEncoder = MediaRecorder.AudioEncoder.AMR_NB;
            } else if (result.supportsAudioAmrWb) {
                result.selectedAudioEncoder = MediaRecorder.AudioEncoder.AMR_WB;
            } else if (result.supportsAudioAAC) {
                result.selectedAudioEncoder = MediaRecorder.AudioEncoder.AAC;
            }

            String jsonResult = result.toJSON().toString();
            SharedPreferences.Editor edit = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
            edit.putString(PREF_AUDIO_KEY, jsonResult);
            edit.commit();
            Log.d(TAG, String.format("Test results: %s", result.toJSON().toString()));
            return result;
        }
    }

    /**
     * Acquiring and releasing the lock blocks until the test in progress, if any, has finished.
     */
    public static void waitForTest() {
        synchronized (testLock) {
            /* Intentionally empty */
        }
    }

    /**
     * Returns the stored JSON for this camera type and quality, or null if that mode was never
     * tested or the results were cleared.
     */
    public static String getVideoSupportInfo(Context context, VelbedexCamera.CameraType cameraType, int videoQuality) {
        String key = String.format(PREF_VIDEO_KEY, cameraType.name(), videoQuality);
        return getJSONFromPrefs(context, key);
    }

    public static String getAudioSupportInfo(Context context) {
        return getJSONFromPrefs(context, PREF_AUDIO_KEY);
    }

    private static String getJSONFromPrefs(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        return prefs.getString(key, null);
    }

    /**
     * Removes every entry in the shared file, including the calibration screen's done flag.
     */
    public static void clearPreferences(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.clear();
        edit.commit();
    }

    /**
     * Counts the encoder as supported if prepare() succeeds. It never records, and it releases the
     * recorder on every path.
     */
    private static boolean testAudioEncoder(String dataDir, int audioEncoder, int outputFormat) {
        MediaRecorder mediaRecorder = null;
        try {
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(TEST_AUDIO_SOURCE);
            mediaRecorder.setOutputFormat(outputFormat);
            mediaRecorder.setAudioEncoder(audioEncoder);
            String fileName = String.format(TEST_FILE, dataDir, 100);
            mediaRecorder.setOutputFile(fileName);
            mediaRecorder.prepare();
            return true;
        } catch (IOException ex) {
            return false;
        } catch (RuntimeException ex) {
            return false;
        } finally {
            if (mediaRecorder != null) {
                mediaRecorder.release();
            }
        }
    }
}
