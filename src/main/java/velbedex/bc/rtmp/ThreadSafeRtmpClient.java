/*
 * Runs an RTMPSession on its own HandlerThread and links it to the caller. Each RtmpClient command
 * is posted to that thread's Handler, so commands run one at a time in the order they were called.
 * The session is created by the first posted task, so every later command finds it set. The
 * wrapper is also the session's listener, and it reposts each callback to the main looper before
 * the caller's listener sees it. destroy posts the last useful task, which destroys the session
 * and quits the thread.
 */
package velbedex.bc.rtmp;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import velbedex.bc.rgw.BroadcasterRgwClient;

public class ThreadSafeRtmpClient implements RTMPSessionListener, RtmpClient {

    /**
     * A field initializer, so the thread exists before the constructor body starts it.
     */
    private final HandlerThread thread = createHandlerThread();
    /**
     * Queues work onto the worker thread; every session call goes through it.
     */
    private final Handler background;
    /**
     * Main-looper handler used for every listener callback.
     */
    private final Handler callback;

    /**
     * Written and read only inside tasks on the worker thread.
     */
    private RtmpClient rtmpClient;
    private final RTMPSessionListener listener;

    public ThreadSafeRtmpClient(final String sessionId,
                         final String channelId,
                         final boolean hlsCompatible,
                         final BroadcasterRgwClient rgwClient,
                         final RTMPSessionListener listener) {
        // start() must come before getLooper(), which waits for the started thread to prepare its
        // looper.
        thread.start();
        Looper looper = thread.getLooper();
        background = new Handler(looper);
        callback = new Handler(Looper.getMainLooper());
        this.listener = listener;
        createInstance(sessionId, channelId, hlsCompatible, rgwClient);
    }

    private HandlerThread createHandlerThread() {
        // Named from the class and the identity hash code, which helps tell instances apart in
        // thread dumps.
        String threadName = String.format("%s-%d", ThreadSafeRtmpClient.class.getSimpleName(), hashCode());
        return new HandlerThread(threadName);
    }

    private void createInstance(final String sessionId,
                           final String channelId,
                           final boolean hlsCompatible,
                           final BroadcasterRgwClient rgwClient) {
        // The session is created on the worker thread, not here. Because the Handler runs tasks in
        // order, any command posted after the constructor returns runs after this task.
        background.post(new Runnable() {
            @Override
            public void run() {
                // Passing this makes the wrapper the session's listener, so session callbacks come
                // back through the on* methods below.
                rtmpClient = new RTMPSession(sessionId, channelId, hlsCompatible, rgwClient, ThreadSafeRtmpClient.this);
            }
        });
    }

    /**
     * The argument is captured and applied on the worker thread; the call returns before the
     * session acts on it.
     */
    @Override
    public void setHlsCompatibility(final boolean hlsCompatibility) {
        background.post(new Runnable() {
            @Override
            public void run() {
                rtmpClient.setHlsCompatibility(hlsCompatibility);
            }
        });
    }

    @Override
    public void startBroadcast() {
        background.post(new Runnable() {
            @Override
            public void run() {
                rtmpClient.startBroadcast();
            }
        });
    }

    @Override
    public void stopBroadcast() {
        background.post(new Runnable() {
            @Override
            public void run() {
                rtmpClient.stopBroadcast();
            }
        });
    }

    @Override
    public void saveRecord(final String title, final String tagline, final String description) {
        background.post(new Runnable() {
            @Override
            public void run() {
                rtmpClient.saveRecord(title, tagline, description);
            }
        });
    }

    @Override
    public void dropRecord() {
        background.post(new Runnable() {
            @Override
            public void run() {
                rtmpClient.dropRecord();
            }
        });
    }

    @Override
    public void destroy() {
        // Quitting inside the same task means the session is destroyed before the looper stops;
        // tasks still queued behind it, or posted later, are not run.
        background.post(new Runnable() {
            @Override
            public void run() {
                rtmpClient.destroy();
                thread.quit();
            }
        });
    }

    /**
     * Every callback below follows one pattern: capture the arguments, post to the main looper,
     * and call the listener there. Listener calls therefore happen on the main thread in the order
     * they were posted.
     */
    @Override
    public void onRecordStarted(final String fileName) {
        callback.post(new Runnable() {
            @Override
            public void run() {
                listener.onRecordStarted(fileName);
            }
        });
    }

    @Override
    public void onRecordSaved(final String fileName) {
        callback.post(new Runnable() {
            @Override
            public void run() {
                listener.onRecordSaved(fileName);
            }
        });
    }

    @Override
    public void onRecordError() {
        callback.post(new Runnable() {
            @Override
            public void run() {
                listener.onRecordError();
            }
        });
    }

    @Override
    public void onRecordTimerWarning(final int remainingSeconds) {
        callback.post(new Runnable() {
            @Override
            public void run() {
                listener.onRecordTimerWarning(remainingSeconds);
            }
        });
    }

    @Override
    public void onRecordLimitExceeded() {
        callback.post(new Runnable() {
            @Override
            public void run() {
                listener.onRecordLimitExceeded();
            }
        });
    }

    @Override
    public void onRecordReady(final String url, final String fileName) {
        callback.post(new Runnable() {
            @Override
            public void run() {
                listener.onRecordReady(url, fileName);
            }
        });
    }

    @Override
    public void onViewerCountChanged(final boolean broadcasting, final int viewerCount) {
        callback.post(new Runnable() {
            @Override
            public void run() {
                listener.onViewerCountChanged(broadcasting, viewerCount);
            }
        });
    }

    @Override
    public void onFrameDropInfo(final int video, final int audio, final float drop_factor) {
        callback.post(new Runnable() {
            @Override
            public void run() {
                listener.onFrameDropInfo(video, audio, drop_factor);
            }
        });
    }

    @Override
    public void onConnectionSuccess() {
        callback.post(new Runnable() {
            @Override
            public void run() {
                listener.onConnectionSuccess();
            }
        });
    }

    /**
     * The flag is the one RTMPSession computed in onStreamPublished and is passed on unchanged.
     */
    @Override
    public void onStreamPublished(final boolean reconnection) {
        callback.post(new Runnable() {
            @Override
            public void run() {
                listener.onStreamPublished(reconnection);
            }
        });
    }

    /**
     * The flags are those RTMPSession read from its connection handler before starting the
     * reconnect.
     */
    @Override
    public void onReconnecting(final boolean softReconnect, final boolean hardReconnect) {
        callback.post(new Runnable() {
            @Override
            public void run() {
                listener.onReconnecting(softReconnect, hardReconnect);
            }
        });
    }

    @Override
    public void onRecordDropped() {
        callback.post(new Runnable() {
            @Override
            public void run() {
                listener.onRecordDropped();
            }
        });
    }

    /**
     * Posted like the others, so it reaches the listener after any callbacks posted before it.
     */
    @Override
    public void onSessionOrChannelError() {
        callback.post(new Runnable() {
            @Override
            public void run() {
                listener.onSessionOrChannelError();
            }
        });
    }
}
