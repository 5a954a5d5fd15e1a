/*
 * Wraps an RTMPSessionListener so that each callback, from whatever thread it is raised, is posted
 * to the Android main looper and delivered there. Each method captures its arguments at call time
 * and returns at once. The wrapped listener runs later, in posting order, because the Handler
 * queue is first-in first-out for plain posts.
 */
package velbedex.bc.rtmp;

import android.os.Handler;
import android.os.Looper;

class MainThreadRtmpSessionListener implements RTMPSessionListener {

    /**
     * Tied explicitly to the main looper, so the wrapper can be built on any thread, including one
     * without its own Looper.
     */
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    private final RTMPSessionListener listener;

    /**
     * The listener is not checked for null here; a null listener would throw on the main thread
     * only when a posted callback runs.
     */
    MainThreadRtmpSessionListener(RTMPSessionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onRecordStarted(final String fileName) {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                listener.onRecordStarted(fileName);
            }
        });
    }

    @Override
    public void onRecordSaved(final String fileName) {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                listener.onRecordSaved(fileName);
            }
        });
    }

    @Override
    public void onRecordError() {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                listener.onRecordError();
            }
        });
    }

    @Override
    public void onRecordTimerWarning(final int remaining) {
        // Primitive arguments such as remaining are copied into the Runnable, so the listener gets
        // the value passed at call time.
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                listener.onRecordTimerWarning(remaining);
            }
        });
    }

    @Override
    public void onRecordLimitExceeded() {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                listener.onRecordLimitExceeded();
            }
        });
    }

    @Override
    public void onRecordReady(final String videoUrl, final String fileName) {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                listener.onRecordReady(videoUrl, fileName);
            }
        });
    }

    @Override
    public void onViewerCountChanged(final boolean enabled, final int viewers) {
        // Delivery is asynchronous, so several viewer-count updates can be queued; each one is
        // delivered on its own and none are merged.
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                listener.onViewerCountChanged(enabled, viewers);
            }
        });
    }

    @Override
    public void onFrameDropInfo(final int dropped, final int from, final float percent) {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                listener.onFrameDropInfo(dropped, from, percent);
            }
        });
    }

    @Override
    public void onConnectionSuccess() {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                listener.onConnectionSuccess();
            }
        });
    }

    @Override
    public void onStreamPublished(final boolean reconnection) {
        // The method only queues the event, so when it returns the caller cannot assume the
        // wrapped listener has seen it yet.
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                listener.onStreamPublished(reconnection);
            }
        });
    }

    @Override
    public void onReconnecting(final boolean softReconnect, final boolean hardReconnect) {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                listener.onReconnecting(softReconnect, hardReconnect);
            }
        });
    }

    @Override
    public void onRecordDropped() {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                listener.onRecordDropped();
            }
        });
    }

    @Override
    public void onSessionOrChannelError() {
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                listener.onSessionOrChannelError();
            }
        });
    }
}
