/*
 * Drives one video ad through a state machine. A lazily created singleton builds an AdData from
 * AdParameters, has it prefetch the ad XML and optionally download the video, then plays either
 * the cached file or the remote stream on a MediaPlayer drawn into an AdView. AdData reports back
 * through dataStatusChanged, which advances the status. While playing, a VideoProgress poll turns
 * player positions into start and quartile events, and each event fires an AdData tracking call
 * and then a listener notification. The expected call order is setup or reInitialize, prefetchXml,
 * optionally prefetchVideo, then startCachedVideo or startStreamVideo; after pause, the matching
 * continue method resumes from the saved position.
 */
package tv.velbedex.adaptv;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;

import com.google.common.util.concurrent.FutureCallback;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import tv.velbedex.utils.TimeoutHandler;

public class AdapTV implements AdData.AdDataChangedListener {

    /**
     * Poll period for VideoProgress, so start and quartile events can arrive up to this long after
     * the player crosses them.
     */
    public static final long VIDEO_STATE_REFRESH_SECONDS = 1;
    /**
     * Created on the first getInstance call; the static stop, close and pause helpers do nothing
     * until it exists.
     */
    private static AdapTV _instance = null;

    /**
     * One instance serves as the completion listener of every MediaPlayer created here and as the
     * click listener of the AdView.
     */
    private VideoObserver videoObserver;
    /**
     * Handed to each AdData built in initialize, so the results of its tracking HTTP calls come
     * back here.
     */
    FutureCallback<AdCallbackResult> adCallbackListener;
    VideoProgress videoProgress;

    AdData data;
    /**
     * Null when no player is prepared or playing; each start path calls close first and then
     * assigns a fresh player.
     */
    MediaPlayer mMediaPlayer;
    /**
     * Set by pause only while the player is playing; the continue methods seek to it. Stop and
     * initialize do not clear it, so it keeps the last value saved.
     */
    private int pausedTime = 0;
    private AdParameters parameters;
    AdapTVEventListener adapEventListener;
    /**
     * Written only in changeState, so every change reaches the listener; it stays null until the
     * constructor sets UNINITIALIZED.
     */
    AdapTVStatus status;

    /**
     * Handles the end of playback and taps on the ad view for whichever player is current.
     */
    private class VideoObserver implements MediaPlayer.OnCompletionListener, View.OnClickListener {

        @Override
        public void onCompletion(MediaPlayer mp) {
            ALog.i(ALogConfig.LOG_ADAPTV_STATE, "onCompletion:");

            // Polling stops before the release because ProgressHandler.action reads mMediaPlayer
            // directly and would fail on a released or null player.
            videoProgress.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;

            videPlaybackEvent(PlaybackEvent.END);

            // Only the two playback states move to PLAYBACK_FINISHED; any other status is left
            // unchanged after END tracking.
            if (status == AdapTVStatus.CACHE_PLAYBACK_STARTED)
                changeState(AdapTVStatus.PLAYBACK_FINISHED, "");
            else if (status == AdapTVStatus.STREAM_PLAYBACK_STARTED)
                changeState(AdapTVStatus.PLAYBACK_FINISHED, "");
        }

        @Override
        public void onClick(View v) {
            // ONCLICK fires click tracking, notifies the listener and then asks it to open the
            // advertised site.
            ALog.i(ALogConfig.LOG_ADAPTV_STATE, "callVideoOnCLlick:");

            videPlaybackEvent(PlaybackEvent.ONCLICK);
        }
    }

    /**
     * Categories passed to onAdapTVError together with a free-text description.
     */
    public enum ErrorCode {
        CACHE_FILE_INIT,
        AD_VIEW,
        DATA_ERROR,
        HTTP_CALLBACK_CALL_ERROR,
        MEDIAPLAYER,
        VIDEO_PLAYBACK
    }

    /**
     * Listed roughly in the order a normal session passes through them; stop can move playback
     * states back to a prefetched state.
     */
    public enum AdapTVStatus {
        UNINITIALIZED,
        INITIALIZED,
        XML_PREFETCH_STARTED,
        XML_PREFETCHED,
        VIDEO_PREFETCH_STARTED,
        VIDEO_PREFETCHED,
        ERROR,
        CACHE_PLAYBACK_STARTED,
        STREAM_PLAYBACK_STARTED,
        PLAYBACK_FINISHED
    }

    /**
     * FIRSTQ, MIDPOINT and THIRDQ are raised when playback crosses 25, 50 and 75 percent of the
     * duration.
     */
    public enum PlaybackEvent {
        STOPPED,
        STARTED,
        FIRSTQ,
        MIDPOINT,
        THIRDQ,
        END,
        ONCLICK
    }

    /**
     * Event callbacks.
     */
    public static interface AdapTVEventListener {
        /**
         * msg may be empty, null (stop passes null) or the message AdData sent with its own status
         * change.
         */
        void onAdapTVStateChanged(AdapTVStatus newStatus, String msg);

        /**
         * description is either a fixed text or the message carried by the failure.
         */
        void onAdapTVError(ErrorCode code, String description);

        /**
         * Receive in-stream playback events such as click event or event state
         * changes.
         */
        void onAdapTVPlaybackEvent(PlaybackEvent playbackEvent);

        /**
         * Called when the advertised site should be opened after a click on the ad.
         */
        void onOpenAdvertedSite(URL redirectUrl);

        /**
         * Notifications for the current position
         *
         * @param currentPos
         *                   current position in ms.
         * @param duration
         *                   the length of the stream's playback.
         */
        void onAdapTVPlaybackProgress(int currentPos, int duration);

    }


    /**
     * Runs only from getInstance, before any listener can be registered, so the initial
     * UNINITIALIZED notification reaches no one.
     */
    private AdapTV() {
        super();

        ALog.d(ALogConfig.LOG_ADAPTV_STATE, "AdapTV create!");
        changeState(AdapTVStatus.UNINITIALIZED, "");

        videoObserver = new VideoObserver();
        videoProgress = new VideoProgress();

        // Turns tracking-call results into errors: a thrown failure or any code other than None
        // becomes HTTP_CALLBACK_CALL_ERROR; successes are only logged.
        adCallbackListener = new FutureCallback<AdCallbackResult>() {

            @Override
            public void onFailure(Throwable thrown) {
                ALog.e(ALogConfig.LOG_CALLBACKS, "Unable to execute Callable.call() because of an unknown framework error");

                notifyError(ErrorCode.HTTP_CALLBACK_CALL_ERROR, thrown.getMessage());
            }

            @Override
            public void onSuccess(AdCallbackResult result) {

                ALog.d(ALogConfig.LOG_CALLBACKS, "Executed http callback: " + result.description);

                if (result.code != AdCallbackResult.AdErrorCode.None) {
                    notifyError(ErrorCode.HTTP_CALLBACK_CALL_ERROR, result.description);
                }
            }
        };
    }

    /**
     * Synchronized, so concurrent first calls cannot create two instances.
     */
    public static synchronized AdapTV getInstance() {
        if (_instance == null) {
            _instance = new AdapTV();
        }
        return _instance;
    }

    /**
     * Holds a single listener; registering another one replaces the previous one.
     */
    public void registerListener(AdapTVEventListener listener) {
        adapEventListener = listener;
    }

    /**
     * Clears the field only when it still holds this exact object, so a late unregister by an old
     * listener does not drop a newer one.
     */
    public void unregisterListener(AdapTVEventListener listener) {
        if (adapEventListener == listener)
            adapEventListener = null;
    }

    /**
     * replaces the underlying data with the ad parameter's.
     * 
     * @param parameters
     *                   ad parameter
     */
    public void setup(AdParameters parameters) {
        // Calls made during playback are ignored without any notification.
        if (status == AdapTVStatus.CACHE_PLAYBACK_STARTED || status == AdapTVStatus.STREAM_PLAYBACK_STARTED)
            return; // do nothing

        initialize(parameters);
    }

    /**
     * Skips the guard in setup, but initialize repeats the same check, so calls during playback
     * are still ignored.
     */
    public void reInitialize(AdParameters parameters) {
        initialize(parameters);
    }

    private void initialize(AdParameters parameters) {
        if (status == AdapTVStatus.CACHE_PLAYBACK_STARTED || status == AdapTVStatus.STREAM_PLAYBACK_STARTED)
            return; // do nothing

        // Stops polling and releases any player before data is replaced, so the old player cannot
        // keep firing tracking against the new AdData.
        pause();

        this.parameters = parameters;

        // The new AdData reports status changes to this object through dataStatusChanged and runs
        // its tracking calls with adCallbackListener.
        data = new AdData(this.parameters.getUriString(), this, adCallbackListener);

        changeState(AdapTVStatus.INITIALIZED, "");
    }

    /**
     * Static wrappers are synchronized on the class, like getInstance, and are no-ops before the
     * instance exists.
     */
    public static synchronized void stopAdapTv() {
        if (_instance != null)
            _instance.stop();
    }

    public static synchronized void closeAdapTv() {
        if (_instance != null)
            _instance.close();
    }

    public static synchronized void pauseAdapTv() {
        if (_instance != null)
            _instance.pause();
    }

    /**
     * After this, prefetchXml reports an AD_VIEW error, because the status is no longer
     * INITIALIZED, until setup is called again.
     */
    public void uninitialize() {
        close();
        data = null;
        parameters = null;

        changeState(AdapTVStatus.UNINITIALIZED, "");
    }

    /**
     * Releases the player without touching status or pausedTime; the start paths call it before
     * creating a new player.
     */
    private void close() {
        ALog.d(ALogConfig.LOG_ADAPTV_STATE, "close");
        videoProgress.stop();
        mediaPlayerClear();
    }

    /**
     * Leaves status unchanged on purpose, so continueCachedVideo or continueStreamVideo still
     * accept the call afterwards.
     */
    public void pause() {
        ALog.d(ALogConfig.LOG_ADAPTV_STATE, "pause");
        videoProgress.stop();
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                pausedTime = mMediaPlayer.getCurrentPosition();
                mMediaPlayer.stop();
            }
            mediaPlayerClear();
        }
    }

    /**
     * Releases the player, then rolls status back to the furthest prefetch state reached. For
     * example, STREAM_PLAYBACK_STARTED becomes XML_PREFETCHED, CACHE_PLAYBACK_STARTED becomes
     * VIDEO_PREFETCHED, and PLAYBACK_FINISHED or ERROR becomes INITIALIZED.
     */
    private void stop() {
        ALog.d(ALogConfig.LOG_ADAPTV_STATE, "stop");
        videoProgress.stop();
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mediaPlayerClear();
        }

        if (status == AdapTVStatus.VIDEO_PREFETCHED || status == AdapTVStatus.CACHE_PLAYBACK_STARTED)
            changeState(AdapTVStatus.VIDEO_PREFETCHED, null);
        else if (status == AdapTVStatus.XML_PREFETCHED || status == AdapTVStatus.STREAM_PLAYBACK_STARTED)
            changeState(AdapTVStatus.XML_PREFETCHED, null);
        else
            changeState(AdapTVStatus.INITIALIZED, null);
    }

    /**
     * Detaches the completion and prepared listeners before the release and nulls the field; it
     * does nothing when no player exists.
     */
    private void mediaPlayerClear() {
        if (mMediaPlayer != null) {
            mMediaPlayer.setOnCompletionListener(null);
            mMediaPlayer.setOnPreparedListener(null);
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Polls the current player and raises STARTED and quartile events plus a progress report on
     * every poll.
     */
    class VideoProgress {

        class ProgressHandler extends TimeoutHandler {

            public ProgressHandler() {
                // Runs action every VIDEO_STATE_REFRESH_SECONDS until stop; restart begins a new
                // cycle.
                super(VIDEO_STATE_REFRESH_SECONDS, TimeUnit.SECONDS, true);
                ALog.d(ALogConfig.LOG_ADAPTV_STATE, "VideoProgress:" + VIDEO_STATE_REFRESH_SECONDS);
            }

            @Override
            protected void action() {

                // For example, a duration of 20000 ms gives thresholds of 5000, 10000 and 15000;
                // the casts truncate fractional milliseconds.
                int current = mMediaPlayer.getCurrentPosition();
                int duration = mMediaPlayer.getDuration();
                int firstq = (int) (duration * 0.25);
                int secq = (int) (duration * 0.5);
                int thirdq = (int) (duration * 0.75);

                // A threshold fires when it lies strictly between the previous and the current
                // poll. Example: prevPos 4500 and current 5500 gives FIRSTQ. Every quartile crossed
                // in one poll fires. STARTED needs prevPos exactly 0.
                if ((prevPos == 0) && (current > 0)) {
                    videPlaybackEvent(PlaybackEvent.STARTED);
                }
                if (prevPos < firstq && firstq < current) {
                    videPlaybackEvent(PlaybackEvent.FIRSTQ);
                }
                if (prevPos < secq && secq < current) {
                    videPlaybackEvent(PlaybackEvent.MIDPOINT);
                }
                if (prevPos < thirdq && thirdq < current) {
                    videPlaybackEvent(PlaybackEvent.THIRDQ);
                }

                // Progress goes out on every poll, after any events for this interval.
                videoProgress(current, duration);

                // Updated last, so the next poll compares against this reading.
                prevPos = current;
            }
        }

        ProgressHandler ph;
        /**
         * Position seen at the previous poll. Starting the handler from a resume point keeps
         * thresholds already passed from firing again. For example, resuming at 12000 of 20000
         * skips STARTED, FIRSTQ and MIDPOINT.
         */
        private int prevPos;


        public VideoProgress() {
            super();
            prevPos = 0;
            ph = new ProgressHandler();
        }

        /**
         * Called by mediaPlayerStart with the player's position just after start, which after a
         * seek is roughly the seek target.
         */
        public void start(int from) {
            prevPos = from;
            ph.restart();
        }

        public void stop() {
            ph.stop();
        }

    }

    /**
     * Uses an "adapTV" subdirectory of the given directory. The mkdirs result is not checked
     * because the directory and read/write tests that follow catch a failure. It returns null
     * after reporting CACHE_FILE_INIT.
     */
    private File initializeDownloadDir(File externalFilesDir) {
        File cacheFile = null;
        if (externalFilesDir != null) {
            cacheFile = new File(externalFilesDir, "adapTV");
            if (!cacheFile.exists()) {
                cacheFile.mkdirs();
            }
            if (!cacheFile.isDirectory() || !(cacheFile.canWrite() && cacheFile.canRead())) {
                cacheFile = null;
                notifyError(ErrorCode.CACHE_FILE_INIT, "R/W error in the cache dir");
            }
        } else {
            notifyError(ErrorCode.CACHE_FILE_INIT, "externalFilesDir is NULL");
        }

        return cacheFile;
    }

    public AdapTVStatus getStatus() {
        return status;
    }

    /**
     * Returns 0 both when no player exists and when the player is not playing, such as while it is
     * preparing or seeking.
     */
    public int getCurrentPosition() {
        int pos = 0;
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            pos = mMediaPlayer.getCurrentPosition();
        }

        return pos;
    }

    /**
     * Delegates to data, which is null until setup or reInitialize has run.
     */
    public URL getBestVideo() {
        return data.getBestVideo();
    }

    /**
     * Accepted only from INITIALIZED, so a second call, or one after stop rolled back to a
     * prefetched state, reports AD_VIEW.
     */
    public void prefetchXml() {
        if (status == AdapTVStatus.INITIALIZED) {
            changeState(AdapTVStatus.XML_PREFETCH_STARTED, "");
            data.prefetchXML();
        } else {
            notifyError(ErrorCode.AD_VIEW, "AdapTv should be in initialized state before calling xml prefetch");
        }
    }

    /**
     * Has no status check, and passes the directory to AdData even when initializeDownloadDir
     * returned null after reporting an error.
     */
    public void prefetchVideo(File fullyQualifiedCacheDirName) {
        changeState(AdapTVStatus.VIDEO_PREFETCH_STARTED, "");
        data.prefetchVideo(initializeDownloadDir(fullyQualifiedCacheDirName));
    }

    public void startCachedVideo(AdView adView) {
        startCachedVideo(adView, 0);
    }

    /**
     * Builds a player for the downloaded file and prepares it asynchronously. onPrepared either
     * starts at once or seeks first and starts in onSeekComplete. The status becomes
     * CACHE_PLAYBACK_STARTED only when playback actually begins, in mediaPlayerStart.
     */
    private void startCachedVideo(AdView adView, int seekto) {
        ALog.i(ALogConfig.LOG_ADAPTV_STATE, "start");

        if (adView == null || !adView.isLoaded()) {
            ALog.e(ALogConfig.LOG_ADAPTV_STATE, "adView is null or not loaded");
            notifyError(ErrorCode.AD_VIEW, "AdView is null or it is not properly loaded.");
        } else {

            try {
                // Releases any earlier player and stops polling before mMediaPlayer is
                // overwritten.
                close();

                if (data.videoPath != null) {
                    mMediaPlayer = new MediaPlayer();
                    mMediaPlayer.setOnCompletionListener(videoObserver);
                    mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            ALog.d(ALogConfig.LOG_MEDIAPLAYER, "startCachedVideo onPrepared called: width:"
                                    + mp.getVideoWidth() + "| height:" + mp.getVideoHeight());
                            ALog.d(ALogConfig.LOG_MEDIAPLAYER,
                                    "    duration" + mp.getDuration() + "| currpos:" + mp.getCurrentPosition());

                            // The isPlaying guard keeps a seek completing during playback from
                            // restarting tracking through mediaPlayerStart.
                            mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

                                @Override
                                public void onSeekComplete(MediaPlayer mp) {
                                    if (!mp.isPlaying()) {
                                        ALog.d(ALogConfig.LOG_MEDIAPLAYER, "onSeekComplete " + mp.isPlaying());
                                        mediaPlayerStart(AdapTVStatus.CACHE_PLAYBACK_STARTED, null);
                                    }
                                }
                            });
                            // seekto is 0 for a fresh start; continueCachedVideo passes
                            // pausedTime.
                            if (seekto == 0) {
                                ALog.d(ALogConfig.LOG_MEDIAPLAYER, "no seek needed, starting now.");
                                mediaPlayerStart(AdapTVStatus.CACHE_PLAYBACK_STARTED, null);
                            } else {
                                ALog.d(ALogConfig.LOG_MEDIAPLAYER, "seeking...");
                                mMediaPlayer.seekTo(seekto);
                            }
                        }

                    });
                    mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {

                            ALog.e(ALogConfig.LOG_MEDIAPLAYER, "MediaPlayer onError! " + what + ", " + extra);
                            notifyError(ErrorCode.MEDIAPLAYER, "MediaPlayer onError! " + what + ", " + extra);

                            // Returning false makes MediaPlayer also invoke the completion
                            // listener, so an error also runs END tracking and may move the status
                            // to PLAYBACK_FINISHED.
                            return false;
                        }

                    });
                    // Puts the new player into its idle state, which setDataSource requires.
                    mMediaPlayer.reset();
                    mMediaPlayer.setDataSource(data.videoPath);
                    mMediaPlayer.setDisplay(adView.getHolder());
                    adView.setOnClickListener(videoObserver);
                    mMediaPlayer.prepareAsync();

                } else {
                    ALog.e(ALogConfig.LOG_ADAPTV_STATE, "videoURI is NULL!!!!");
                    notifyError(ErrorCode.DATA_ERROR, "No videoPath is available. Previously a prefetch should be called, or error occured during vast prefetch");
                }

            } catch (IllegalStateException e) {
                notifyError(ErrorCode.MEDIAPLAYER, "IllegalStateException");
                e.printStackTrace();
            } catch (IOException e) {
                notifyError(ErrorCode.MEDIAPLAYER, "IOException");
                e.printStackTrace();
            }
        }
    }

    /**
     * Changes state before start, so the listener sees the playback status before the first
     * progress report; it must only run on a prepared player.
     */
    private void mediaPlayerStart(AdapTVStatus status, Uri uri) {
        changeState(status, "");

        mMediaPlayer.start();

        if (uri == null)
            ALog.i(ALogConfig.LOG_MEDIAPLAYER, "!!! Starting CachedVideo");
        else
            ALog.i(ALogConfig.LOG_MEDIAPLAYER, "!!! Starting Stream: {}", uri);

        videoProgress.start(mMediaPlayer.getCurrentPosition());
    }

    public void startStreamVideo(AdView adView, Context appCtx) {
        startStreamVideo(adView, 0, appCtx);
    }

    /**
     * Follows the same flow as the cached path, but streams the best video URL. A null URL reports
     * DATA_ERROR and sets ERROR, and a URL that toURI rejects also reports DATA_ERROR.
     */
    private void startStreamVideo(AdView adView, int seekto, Context appCtx) {
        ALog.i(ALogConfig.LOG_ADAPTV_STATE, "start");

        if (adView == null || !adView.isLoaded()) {
            ALog.e(ALogConfig.LOG_ADAPTV_STATE, "adView is null or not loaded");
            notifyError(ErrorCode.AD_VIEW, "AdView is null or it is not properly loaded.");
        } else {
            try {
                close();
                try {
                    if (data.getBestVideo() == null) {
                        ALog.e(ALogConfig.LOG_ADAPTV_STATE, "---- !!!! this.data.vast.videoUrl is NULL !!!! -----");
                        notifyError(ErrorCode.DATA_ERROR, "this.data.vast.videoUrl is NULL !!!!");
                        changeState(AdapTVStatus.ERROR, "");
                    } else {
                        // Converts the URL through java.net.URI to get the string form that
                        // Uri.parse receives.
                        final Uri uri = Uri.parse(data.getBestVideo().toURI().toString());
                        mMediaPlayer = new MediaPlayer();
                        mMediaPlayer.setOnCompletionListener(videoObserver);
                        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                ALog.v(ALogConfig.LOG_MEDIAPLAYER, "startStreamVideo onPrepared called: width:"
                                        + mp.getVideoWidth() + "| height:" + mp.getVideoHeight());
                                ALog.v(ALogConfig.LOG_MEDIAPLAYER,
                                        "    duration" + mp.getDuration() + "| currpos:" + mp.getCurrentPosition());

                                mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

                                    @Override
                                    public void onSeekComplete(MediaPlayer mp) {
                                        if (!mp.isPlaying()) {
                                            ALog.d(ALogConfig.LOG_MEDIAPLAYER, "onSeekComplete " + mp.isPlaying());
                                            mediaPlayerStart(AdapTVStatus.STREAM_PLAYBACK_STARTED, uri);
                                        }
                                    }
                                });
                                if (seekto == 0) {
                                    ALog.d(ALogConfig.LOG_MEDIAPLAYER, "no seek needed, starting now.");
                                    mediaPlayerStart(AdapTVStatus.STREAM_PLAYBACK_STARTED, uri);
                                } else {
                                    ALog.d(ALogConfig.LOG_MEDIAPLAYER, "seeking...");
                                    mMediaPlayer.seekTo(seekto);
                                }
                            }
                        });
                        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                            @Override
                            public boolean onError(MediaPlayer mp, int what, int extra) {

                                ALog.e(ALogConfig.LOG_MEDIAPLAYER, "MediaPlayer onError! " + what + ", " + extra);
                                notifyError(ErrorCode.MEDIAPLAYER, "MediaPlayer onError! " + what + ", " + extra);

                                return false;
                            }
                        });
                        mMediaPlayer.reset();
                        // Buffering percentages are only logged and are not passed to the
                        // listener.
                        mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

                            @Override
                            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                                ALog.w(ALogConfig.LOG_STREAM_BUFFERING, "Buffering AD: " + percent);
                            }
                        });
                        // The context-and-Uri form of setDataSource lets the player open the
                        // remote stream.
                        mMediaPlayer.setDataSource(appCtx, uri);
                        mMediaPlayer.setDisplay(adView.getHolder());
                        adView.setOnClickListener(videoObserver);
                        mMediaPlayer.prepareAsync();
                    }
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    ALog.e(ALogConfig.LOG_ADAPTV_STATE, "URISyntaxException!!!!");
                    notifyError(ErrorCode.DATA_ERROR, "URISyntaxException");
                }
            } catch (IllegalStateException e) {
                notifyError(ErrorCode.MEDIAPLAYER, "IllegalStateException");
                e.printStackTrace();
            } catch (IOException e) {
                notifyError(ErrorCode.MEDIAPLAYER, "IOException");
                e.printStackTrace();
            }
        }
    }

    /**
     * Accepted only while status is still CACHE_PLAYBACK_STARTED, which pause leaves in place. For
     * example, a pause at 12000 leads to seekTo(12000), then onSeekComplete starts playback with
     * prevPos 12000.
     */
    public void continueCachedVideo(AdView adView) {
        if (status == AdapTVStatus.CACHE_PLAYBACK_STARTED) {
            ALog.i(ALogConfig.LOG_ADAPTV_STATE, "CONTINUE from: " + pausedTime);
            startCachedVideo(adView, pausedTime);
        } else {
            notifyError(ErrorCode.VIDEO_PLAYBACK, "can't continue the video because it was not started!");
        }
    }

    /**
     * Same as continueCachedVideo for the stream path: the status must still be
     * STREAM_PLAYBACK_STARTED, and playback resumes at pausedTime.
     */
    public void continueStreamVideo(AdView adView, Context appCtx) {
        if (status == AdapTVStatus.STREAM_PLAYBACK_STARTED) {
            ALog.i(ALogConfig.LOG_ADAPTV_STATE, "CONTINUE from: " + pausedTime);
            startStreamVideo(adView, pausedTime, appCtx);
        } else {
            notifyError(ErrorCode.VIDEO_PLAYBACK, "can't continue the video because it was not started!");
        }
    }

    @Override
    public void dataStatusChanged(AdData.DataStatus status, String msg) {
        ALog.d(ALogConfig.LOG_ADAPTV_STATE, "adaptTV: " + status.toString());

        switch (status) {
            case XML_READY:
                ALog.i(ALogConfig.LOG_ADAPTV_STATE, "adaptTV XML_READY: %s", data.getBestVideo());
                changeState(AdapTVStatus.XML_PREFETCHED, msg);
                break;
            case VIDEO_DOWNLOADED:
                changeState(AdapTVStatus.VIDEO_PREFETCHED, msg);
                break;
            case ERROR:
                ALog.e(ALogConfig.LOG_ADAPTV_STATE, status.toString() + ": " + msg);
                if (parameters.fallback()) {
                    changeState(AdapTVStatus.XML_PREFETCH_STARTED, "");
                    notifyError(ErrorCode.DATA_ERROR, "...... fallback! FALLBACK!");
                    data.prefetchXML();
                } else {
                    changeState(AdapTVStatus.ERROR, msg);
                    notifyError(ErrorCode.DATA_ERROR, msg);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Forwards every poll's position and duration to the listener unchanged.
     */
    private void videoProgress(int currentPos, int duration) {
        notifyVideoProgress(currentPos, duration);
    }

    /**
     * Each event runs its AdData tracking call before notifying the listener; STARTED also fires
     * the impression calls. STOPPED has no case and does nothing.
     */
    private void videPlaybackEvent(PlaybackEvent ecent) {

        ALog.d(ALogConfig.LOG_PLAYBACK_STATE, "STATE:" + ecent);
        switch (ecent) {
            case STARTED:
                data.callVideoStart();
                data.callImpressions();
                notifyPlaybackEvent(PlaybackEvent.STARTED);
                break;
            case FIRSTQ:
                data.callVideoFirstQ();
                notifyPlaybackEvent(PlaybackEvent.FIRSTQ);
                break;
            case MIDPOINT:
                data.callVideoMidpoint();
                notifyPlaybackEvent(PlaybackEvent.MIDPOINT);
                break;
            case THIRDQ:
                data.callVideoThirdQ();
                notifyPlaybackEvent(PlaybackEvent.THIRDQ);
                break;
            case END:
                data.callVideoEnd();
                notifyPlaybackEvent(PlaybackEvent.END);
                break;
            case ONCLICK:
                data.callVideoOnClickTracking();
                notifyPlaybackEvent(PlaybackEvent.ONCLICK);
                // Opens the site only after click tracking and the ONCLICK notification have gone
                // out.
                openAdvertedSite();
                break;
            default:
                break;
        }
    }

    /**
     * The listener receives whatever click-through URL data holds and decides how to open it.
     */
    private void openAdvertedSite() {
        if (adapEventListener != null) {
            adapEventListener.onOpenAdvertedSite(data.getVideoOnClick());
        }
    }

    /**
     * Errors are dropped when no listener is registered, and the status is not changed here.
     */
    private void notifyError(ErrorCode code, String error) {
        if (adapEventListener != null) {
            adapEventListener.onAdapTVError(code, error);
        }
    }

    /**
     * Notifies even when the new status equals the old one.
     */
    private void changeState(AdapTVStatus status, String msg) {
        this.status = status;
        notifyStateChange(status, msg);
    }

    private void notifyStateChange(AdapTVStatus status, String msg) {
        if (adapEventListener != null) {
            adapEventListener.onAdapTVStateChanged(status, msg);
        }
    }

    private void notifyPlaybackEvent(PlaybackEvent event) {
        if (adapEventListener != null) {
            adapEventListener.onAdapTVPlaybackEvent(event);
        }
    }

    private void notifyVideoProgress(int currentPos, int duration) {
        if (adapEventListener != null) {
            adapEventListener.onAdapTVPlaybackProgress(currentPos, duration);
        }
    }

    /**
     *
     * @return duration of ad, in milliseconds or {@code -1} when unknown
     *
     * @see MediaPlayer#getDuration()
     */
    public int getAdDuration(){
        // The -1 case covers the time before a start and any time after close, pause, stop or
        // completion has released the player.
        return mMediaPlayer != null ? mMediaPlayer.getDuration() : -1;
    }

}
