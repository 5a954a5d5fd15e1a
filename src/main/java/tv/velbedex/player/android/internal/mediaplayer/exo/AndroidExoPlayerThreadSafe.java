/*
 * Makes an IMediaPlayer usable from any thread by turning each call into a Message posted to a
 * dedicated HandlerThread, where the inner handler forwards it to the real player. Messages run
 * one at a time in the order they were posted, so a caller's sequence (for example setResource,
 * setDisplay, start) reaches the player in that order even though each public method returns at
 * once. The inner handler starts out holding a NoMediaPlayer and swaps in an AndroidExoMediaPlayer
 * when its INIT message runs. Because INIT is queued before any public method can post, every
 * forwarded call reaches the new player.
 */
package tv.velbedex.player.android.internal.mediaplayer.exo;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.google.android.exoplayer2.upstream.BandwidthMeter;

import java.util.concurrent.ScheduledExecutorService;

import tv.velbedex.player.api.trackselection.MediaTrack;
import tv.velbedex.player.internal.StreamHolder;
import tv.velbedex.player.internal.mediaplayer.IMediaPlayer;
import tv.velbedex.player.internal.mediaplayer.MediaPlayerCallback;
import tv.velbedex.player.internal.mediaplayer.TrackSelectionHolder;

public class AndroidExoPlayerThreadSafe implements IMediaPlayer<Surface> {

    /**
     * Message codes, one per public method; each must differ from the others and from the inner
     * handler's INIT code, or the switch would run the wrong branch.
     */
    private static final int SETRESOURCE = 0;
    private static final int STARTBUFFERING = 1;
    private static final int START = 2;
    private static final int PAUSE = 3;
    private static final int SEEK = 4;
    private static final int STOP = 5;
    private static final int DESTROY = 6;
    private static final int SETDISPLAY = 7;
    private static final int REMOVEDISPLAY = 8;
    private static final int MUTE = 9;
    private static final int UNMUTE = 10;
    private static final int QUITLOOPER = 11;
    private static final int SELECTTRACK = 12;
    private static final int DEFAULTTRACK = 13;
    private static final int DISABLERENDERER = 14;

    /**
     * Bound to the background thread's looper, and shared by every public method as the one queue
     * that orders all calls.
     */
    private final Handler handler;

    public AndroidExoPlayerThreadSafe(Context context, MediaPlayerCallback mediaPlayerCallback,
                              BandwidthMeter.EventListener bandwidthListener,
                              ScheduledExecutorService executor) {
        // The thread must be started before getLooper is called, since HandlerThread has no looper
        // to return until it is running.
        HandlerThread thread = new HandlerThread("ExoPlayerHandlerThread");
        thread.start();

        // Its constructor queues INIT before this constructor returns, so INIT always precedes any
        // message a caller can send.
        handler = new ExoPlayerMessageHandler(context, mediaPlayerCallback, bandwidthListener, executor, thread.getLooper());
    }

    @Override
    public void start() {
        handler.sendEmptyMessage(START);
    }

    @Override
    public void pause() {
        handler.sendEmptyMessage(PAUSE);
    }

    @Override
    public void seek(long pos) {
        // The position travels boxed as a Long in msg.obj and is unboxed by the cast in
        // handleMessage.
        Message msg = Message.obtain(handler, SEEK, Long.valueOf(pos));
        handler.sendMessage(msg);
    }

    @Override
    public void stop() {
        handler.sendEmptyMessage(STOP);
    }

    @Override
    public void setResource(StreamHolder holder) {
        Message msg = Message.obtain(handler, SETRESOURCE, holder);
        handler.sendMessage(msg);
    }

    @Override
    public void startBuffering() {
        handler.sendEmptyMessage(STARTBUFFERING);
    }

    @Override
    public void destroy() {
        // DESTROY is queued before QUITLOOPER so the player is torn down on its own thread before
        // the looper stops; messages posted after QUITLOOPER are not delivered once it runs.
        handler.sendEmptyMessage(DESTROY);
        handler.sendEmptyMessage(QUITLOOPER);
    }

    @Override
    public void setDisplay(Surface holder) {
        Message msg = Message.obtain(handler, SETDISPLAY, holder);
        handler.sendMessage(msg);
    }

    @Override
    public void removeDisplay() {
        handler.sendEmptyMessage(REMOVEDISPLAY);
    }

    @Override
    public void mute() {
        handler.sendEmptyMessage(MUTE);
    }

    @Override
    public void unMute() {
        handler.sendEmptyMessage(UNMUTE);
    }

    @Override
    public void selectTrack(TrackSelectionHolder trackSelectionHolder) {
        Message msg = Message.obtain(handler, SELECTTRACK, trackSelectionHolder);
        handler.sendMessage(msg);
    }

    @Override
    public void selectDefaultTrack(MediaTrack.TrackType trackType) {
        Message msg = Message.obtain(handler, DEFAULTTRACK, trackType);
        handler.sendMessage(msg);
    }

    @Override
    public void disableRenderer(MediaTrack.TrackType trackType) {
        Message msg = Message.obtain(handler, DISABLERENDERER, trackType);
        handler.sendMessage(msg);
    }

    final class ExoPlayerMessageHandler extends Handler {

        private final static int INIT = 99;

        private final Context context;
        private final MediaPlayerCallback mediaPlayerCallback;
        private final BandwidthMeter.EventListener bandwidthListener;
        private final ScheduledExecutorService executor;

        /**
         * Touched by handleMessage only, so after construction it is read and replaced only on the
         * handler thread.
         */
        private IMediaPlayer<Surface> exoPlayer = new NoMediaPlayer<>();

        public ExoPlayerMessageHandler(Context context, MediaPlayerCallback mediaPlayerCallback,
                                       BandwidthMeter.EventListener bandwidthListener,
                                       ScheduledExecutorService executor, Looper looper) {
            super(looper);

            this.context = context;
            this.mediaPlayerCallback = mediaPlayerCallback;
            this.bandwidthListener = bandwidthListener;
            this.executor = executor;
            // The real player is created inside handleMessage, on the handler thread, so it is
            // built on the same thread that later calls it.
            sendEmptyMessage(INIT);
        }

        @Override
        public final void handleMessage(Message msg) {
            // Codes matching no case are ignored.
            switch (msg.what) {
                case START:
                    exoPlayer.start();
                    break;
                case PAUSE:
                    exoPlayer.pause();
                    break;
                case STOP:
                    exoPlayer.stop();
                    break;
                case SEEK:
                    // The cast unboxes the Long that seek put in obj; any other object type would
                    // throw ClassCastException here.
                    exoPlayer.seek((long)msg.obj);
                    break;
                case SETRESOURCE:
                    exoPlayer.setResource((StreamHolder)msg.obj);
                    break;
                case STARTBUFFERING:
                    exoPlayer.startBuffering();
                    break;
                case DESTROY:
                    exoPlayer.destroy();
                    break;
                case SETDISPLAY:
                    exoPlayer.setDisplay((Surface) msg.obj);
                    break;
                case REMOVEDISPLAY:
                    exoPlayer.removeDisplay();
                    break;
                case MUTE:
                    exoPlayer.mute();
                    break;
                case UNMUTE:
                    exoPlayer.unMute();
                    break;
                case QUITLOOPER:
                    // Quitting drops any messages still queued behind this one and lets the
                    // HandlerThread finish.
                    getLooper().quit();
                    break;
                case SELECTTRACK:
                    exoPlayer.selectTrack((TrackSelectionHolder) msg.obj);
                    break;
                case DEFAULTTRACK:
                    exoPlayer.selectDefaultTrack((MediaTrack.TrackType) msg.obj);
                    break;
                case DISABLERENDERER:
                    exoPlayer.disableRenderer((MediaTrack.TrackType) msg.obj);
                    break;
                case INIT:
                    exoPlayer = new AndroidExoMediaPlayer(context, mediaPlayerCallback, bandwidthListener, executor);
                    break;
            }
            super.handleMessage(msg);
        }
    }
}
