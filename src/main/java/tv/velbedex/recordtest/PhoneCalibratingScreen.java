/*
 * Runs a one-time check of which recording setups the device supports, showing progress and a
 * camera preview. The activity starts a background TesterThread only when four conditions all
 * hold: it is resumed, it has window focus, its preview surface exists and no test is running.
 * Each lifecycle callback updates one flag under stateLock and then calls update(), which starts,
 * stops or finishes the run. The thread tests audio, then each camera type's video modes through
 * RecordTester. For the first supported mode it also records into a local socket that a stub
 * server thread drains. When it completes it stores the done flag and posts onTestFinished, which
 * closes the activity with RESULT_OK.
 */
package tv.velbedex.recordtest;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import tv.velbedex.android.InstanceState;
import tv.velbedex.android.client.HWDep;
import tv.velbedex.android.client.MediaRecorderUtils;
import tv.velbedex.library.player.impl.util.ULog;
import tv.velbedex.velbedex.PhoneVelbedexActivity;
import tv.velbedex.velbedex.R;
import tv.velbedex.velbedex.helper.VelbedexCamera;

public class PhoneCalibratingScreen extends PhoneVelbedexActivity implements SurfaceHolder.Callback {
    /**
     * Its maximum is the total number of video modes over all camera types, which is the number of
     * steps TesterThread reports.
     */
    ProgressBar progressBar;

    SurfaceView preview = null;

    public static final String TAG = "CalibratingScreen";

    /**
     * Same preferences file name as RecordTester.PREFERENCES_NAME, so RecordTester's stored
     * results and the done flag live together.
     */
    static String PREFERENCES_NAME = "velbedex_recorder";
    static String PREF_ALL_TESTS_DONE = "all_tests_done";
    /**
     * Process-wide cache: once it is true, calibrationDone no longer reads preferences.
     */
    static boolean allTestsDone = false;

    /**
     * The four flags that update() checks; the lifecycle callbacks change them while holding
     * stateLock.
     */
    private volatile boolean testRunning;
    private volatile boolean testFinished = false;
    private volatile boolean activityResumed;
    private volatile boolean activityFocused;
    private volatile boolean surfaceReady;
    /**
     * Guards the lifecycle flags and update() calls, and is also taken by TesterThread when it
     * clears testerThread.
     */
    private Object stateLock = new Object();

    /**
     * The thread of the current run; update() sets it and the thread clears it when it ends, if it
     * is still the current one.
     */
    TesterThread testerThread;

    @Override
    public InstanceState getActivityState() {
        return null;
    }

    @Override
    public void setActivityState(InstanceState instanceState) {

    }

    public PhoneCalibratingScreen() {
        super(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calibratingscreen);
        {
            // Each lookup may return null when the layout lacks that id, so the view is hidden
            // only when it is present.
            View tmp = findViewById(R.id.btn_refresh);
            if (tmp != null) {
                tmp.setVisibility(View.GONE);
            }
            tmp = findViewById(R.id.btn_search);
            if (tmp != null) {
                tmp.setVisibility(View.GONE);
            }
        }
        {
            View tmp = findViewById(R.id.btn_broadcast);
            if (tmp != null) {
                tmp.setVisibility(View.GONE);
            }
            tmp = findViewById(R.id.btn_broadcast_disabled);
            if (tmp != null) {
                tmp.setVisibility(View.GONE);
            }
        }

        this.progressBar = (ProgressBar) findViewById(R.id.progressbar);
        int maxProgress = 0;

        // Example: two camera types with three modes each give a maximum of 6.
        for (VelbedexCamera.CameraType cameraType : HWDep.cameraTypesToCheck()) {
            maxProgress += HWDep.hqBroadcasterVideoModes(cameraType).size();
        }
        this.progressBar.setMax(maxProgress);
        this.progressBar.setProgress(0);

        // Nothing may start before onResume, window focus and surfaceCreated have each set their
        // flag.
        synchronized (stateLock) {
            activityResumed = false;
            activityFocused = false;
            surfaceReady = false;
            testRunning = false;
        }
    }

    /**
     * Reads the stored flag only while the cache is false. A false result is read again on the
     * next call, so a run that finishes later is picked up.
     */
    public static boolean calibrationDone(Context context) {
        if (!allTestsDone) {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            allTestsDone = preferences.getBoolean(PREF_ALL_TESTS_DONE, false);
        }
        return allTestsDone;
    }

    /**
     * Returns null when calibration is already done, so callers must check for null before
     * starting an activity.
     */
    public static Intent createIntent(Context c) {
        if (calibrationDone(c)) {
            return null;
        } else {
            return new Intent(c, PhoneCalibratingScreen.class);
        }
    }

    @Override
    protected boolean isLoginMenuEnabled() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        //Mute system sounds during calibration test
        AudioManager man = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // onPause unmutes this stream, so the mute lasts only while the screen is resumed.
        man.setStreamMute(AudioManager.STREAM_SYSTEM, true);
        synchronized (stateLock) {
            activityResumed = true;
            // This cannot start a test yet, because surfaceReady stays false until the new
            // preview's surfaceCreated arrives.
            update();
        }
        // A fresh SurfaceView is added on every resume, and onPause removes it again.
        preview = new SurfaceView(this);
        // Push buffers are the surface type that camera preview required on older platform
        // versions.
        preview.getHolder().setType(
                SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS
        );
        preview.getHolder().addCallback(this);
        // Tweak preview window size
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float targetSize = 213.3333f;
        // 213.3333 by 160 dp is a 4:3 box. For example, at a display density of 2 it becomes about
        // 426 by 320 pixels.
        float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, targetSize, metrics);
        float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160.f, metrics);
        float margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.f, metrics);
        // Yes, also hardcoded here
        int calibrating_progress_text_id = R.id.calibrating_progress_text;
        // intValue() truncates the pixel sizes toward zero.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(Float.valueOf(width).intValue(), Float.valueOf(height).intValue());
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        // Keeps the preview above the progress text, with the bottom margin below separating the
        // two.
        params.addRule(RelativeLayout.ABOVE, calibrating_progress_text_id);
        params.setMargins(0, 0, 0, Float.valueOf(margin).intValue());
        // Yes, we use hardcoded ID here
        RelativeLayout root = ((RelativeLayout) findViewById(R.id.calibrantin_screen_root));
        root.addView(preview, params);
    }

    @Override
    protected void onPause() {
        super.onPause();
        synchronized (stateLock) {
            // With activityResumed false, update() stops a running test and blocks until the
            // current RecordTester call has released the camera.
            activityResumed = false;
            update();
            // The callback is removed before the view goes away, so its surfaceDestroyed does not
            // run update() again. surfaceReady is cleared by hand instead.
            preview.getHolder().removeCallback(this);
            surfaceReady = false;
        }
        ((RelativeLayout) findViewById(R.id.calibrantin_screen_root)).removeView(preview);
        //Unmute system sounds
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_SYSTEM, false);
    }

    @Override
    public void onWindowFocusChanged(boolean isFocused) {
        super.onWindowFocusChanged(isFocused);
        synchronized (stateLock) {
            // Losing focus alone never stops a running test; it only delays the start or the
            // finish.
            activityFocused = isFocused;
            update();
        }
    }

    /**
     * Runs on the UI thread through runOnUiThread. It sets testFinished, so the next time all
     * conditions hold the activity finishes instead of starting a new run.
     */
    void onTestFinished() {
        testRunning = false;
        testFinished = true;
        update();
    }

    /**
     * Callers other than onTestFinished hold stateLock when they call this method.
     */
    private void update() {
        // Once all four conditions hold, a finished run closes the activity and otherwise a new
        // run starts with the progress bar at zero.
        if (!testRunning && activityResumed && activityFocused && surfaceReady) {
            if (testFinished) {
                ULog.d(TAG, "Test finished.");
                this.setResult(RESULT_OK);
                finish();
            } else {
                ULog.d(TAG, "Test started.");
                this.progressBar.setProgress(0);
                testerThread = new TesterThread(this.preview.getHolder());
                testerThread.start();
                testRunning = true;
            }
        } else if (testRunning && (!activityResumed || !surfaceReady)) {
            ULog.d(TAG, "Stopping test...");
            if (testerThread != null) {
                this.setResult(RESULT_CANCELED);
                // finish() only clears a flag the loops check between modes. waitForTest then
                // blocks until the RecordTester call in progress returns, which happens after its
                // camera has been released.
                testerThread.finish();
                RecordTester.waitForTest();
            }
            ULog.d(TAG, "Test stopped.");
            testRunning = false;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        synchronized (stateLock) {
            surfaceReady = true;
            update();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        synchronized (stateLock) {
            surfaceReady = false;
            update();
        }
    }

    /**
     * Does the work of one calibration run. A new thread is created for every start, so the
     * socket-test state begins fresh each time.
     */
    private class TesterThread extends Thread {
        private SurfaceHolder sHolder;
        /**
         * Checked between modes, so a mode test already in progress always runs to its end before
         * the loops stop.
         */
        private volatile boolean activityIsAlive;
        /**
         * The socket recording is tried once per run, on the first mode whose file test succeeds.
         */
        private boolean socketTested;
        private boolean socketTestSuccess;

        /**
         * Up to 10 connection attempts, each after a 100 ms sleep, so waiting for the stub server
         * takes about one second at most.
         */
        private static final int CONNECT_ATTEMPTS = 10;
        private static final int CONNECT_DELAY = 100;
        /**
         * Name shared by the client connect and StubSocketReader's server socket.
         */
        private static final String SOCKET_NAME = "velbedex_recordtester";

        public TesterThread(SurfaceHolder sHolder) {
            this.sHolder = sHolder;
            activityIsAlive = true;
            socketTested = false;
            socketTestSuccess = false;
        }

        public void finish() {
            activityIsAlive = false;
        }

        @Override
        public void run() {
            // The audio result is stored in preferences by RecordTester; the returned value is not
            // used here.
            RecordTester.testAudio(PhoneCalibratingScreen.this);
            List<VelbedexCamera.CameraType> cameraTypes = HWDep.cameraTypesToCheck();
            int progressBase = 0;
            for (int cameraTypeIndex = 0; cameraTypeIndex < cameraTypes.size() && activityIsAlive; cameraTypeIndex++) {
                VelbedexCamera.CameraType cameraType = cameraTypes.get(cameraTypeIndex);
                List<Integer> videoModes = HWDep.hqBroadcasterVideoModes(cameraType);
                for (int sizeIndex = 0; sizeIndex < videoModes.size() && activityIsAlive; sizeIndex++) {
                    int videoSizeId = videoModes.get(sizeIndex);
                    // A file-based test whose JSON result RecordTester stores under the camera
                    // type and quality.
                    MediaRecorderUtils.RecorderVideoInfo result = RecordTester.testVideo(PhoneCalibratingScreen.this, cameraType, sHolder, videoSizeId);
                    if (activityIsAlive) {
                        // With 3 modes per camera, camera index 1 and mode index 1 give 3+1+1 =
                        // 5 of 6.
                        PhoneCalibratingScreen.this.progressBar.setProgress(progressBase + sizeIndex + 1);
                    }
                    
                    if (result.resolutionIsSupported && !socketTested) {
                        boolean connected = false;

                        LocalSocket clientSocket = new LocalSocket();
                        // The server thread is started before the connect loop, and connect is
                        // retried because the server may not have bound the name yet.
                        StubSocketReader ssr = new StubSocketReader();
                        ssr.start();

                        for (int connectAttempt = 0; connectAttempt < CONNECT_ATTEMPTS; ++connectAttempt) {
                            try {
                                Thread.sleep(CONNECT_DELAY);
                                clientSocket.connect(new LocalSocketAddress(SOCKET_NAME));
                                connected = true;
                            } catch (IOException e) {
                                Log.e(TAG, "IOException: ", e);
                            } catch (InterruptedException e) {
                                Log.e(TAG, "InterruptedException: ", e);
                            }
                            
                            if (connected) {
                                break;
                            }
                        }

                        if (connected) {
                            // Records again into the socket's descriptor. This result replaces the
                            // file result for the checks below but is not stored, because
                            // testVideo stores only file-based results.
                            result = RecordTester.testVideo(PhoneCalibratingScreen.this, cameraTypes.get(cameraTypeIndex), sHolder, videoSizeId, clientSocket.getFileDescriptor());
                        }

                        try {
                            clientSocket.close();
                        } catch (IOException e) {
                            Log.e(TAG, "IOException: ", e);
                        }

                        // Sets the reader's closed flag and closes its server socket, which ends
                        // its accept or read loop.
                        ssr.close();

                        socketTested = true;

                        // A failed socket test breaks out of this mode loop, and the check after
                        // it ends the camera loop too, so the remaining modes are left untested.
                        if (connected && result.resolutionIsSupported) {
                            socketTestSuccess = true;
                        } else {
                            break;
                        }
                    }
                }
                // Moves the base past this camera's modes, whether or not all of them ran.
                progressBase += videoModes.size();
                if (socketTested && !socketTestSuccess) {
                    break;
                }
            }

            // A cancelled run writes nothing and never calls onTestFinished.
            if (activityIsAlive) {
                PhoneCalibratingScreen.this.progressBar.setProgress(PhoneCalibratingScreen.this.progressBar.getMax());
                SharedPreferences.Editor edit = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
                if (!socketTestSuccess) {
                    // Unless the socket test succeeded (including when no mode was supported),
                    // clear removes every stored RecordTester result. The clear is applied before
                    // the put in the same commit, so only the done flag remains.
                    edit.clear();
                }
                edit.putBoolean(PREF_ALL_TESTS_DONE, true);
                edit.commit();
                PhoneCalibratingScreen.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        PhoneCalibratingScreen.this.onTestFinished();
                    }
                });
            }
            // A newer run may have replaced the reference, so it is cleared only when it still
            // points to this thread.
            synchronized (stateLock) {
                if (PhoneCalibratingScreen.this.testerThread == this) {
                    PhoneCalibratingScreen.this.testerThread = null;
                }
            }
        }

        /**
         * Server end of the socket test: accepts one connection and discards all bytes written to
         * it.
         */
        private class StubSocketReader extends Thread {

            private volatile boolean closed;
            private volatile LocalServerSocket serverSocket;
            private byte[] buffer;

            public StubSocketReader() {
                closed = false;
                buffer = new byte[1024];
            }

            public void run() {
                LocalSocket ls = null;
                try {
                    // Binds the name the client connects to. accept blocks until that client
                    // arrives or the server socket is closed.
                    LocalServerSocket lss = new LocalServerSocket(SOCKET_NAME);
                    // Published in a volatile field so that close() on another thread can close it
                    // and unblock accept.
                    serverSocket = lss;
                    if (!closed) {
                        ls = lss.accept();
                        InputStream is = ls.getInputStream();
                        // Reads and discards data until close() sets closed; an IOException from
                        // the stream also leaves the loop.
                        while (!closed) {
                            is.read(buffer);
                        }
                    }
                } catch (IOException e) {
                    Log.e(TAG, "IOException: ", e);
                } finally {
                    if (ls != null) {
                        try {
                            ls.close();
                        } catch (IOException e) {
                            Log.e(TAG, "IOException: ", e);
                        }
                    }
                    // Runs after every exit path, including one where close() has already closed
                    // the socket.
                    closeServerSocket();
                }
            }

            public void close() {
                closed = true;
                closeServerSocket();
            }

            private void closeServerSocket() {
                // Reads the volatile field once, so the null check and the close act on the same
                // object.
                LocalServerSocket lss = serverSocket;
                if (lss != null) {
                    try {
                        lss.close();
                    } catch (IOException e) {
                        Log.e(TAG, "IOException: ", e);
                    }
                }
            }
        }
    }
}
