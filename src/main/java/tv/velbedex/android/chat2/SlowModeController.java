package tv.velbedex.android.chat2;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps a non-moderator from sending more than one message per slow mode interval. The time of
 * the last message sent in each channel is persisted, so the wait survives a restart of the chat.
 */
class SlowModeController {

    interface SlowModeCallback {
        void slowModeStarted();

        void slowModeEnded();

        void slowModeUpdate(long remainingSeconds);
    }

    interface SlowmodePersistence {
        void write(String timestamps);

        String read();
    }

    private static final long TICK_MS = 1000;

    private final SlowmodePersistence persistence;
    private final String channelKey;
    private final SlowModeCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private boolean slowModeActive;
    private long slowModeIntervalMs;
    private boolean counterRunning;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long remainingMs = remainingMs();
            if (remainingMs > 0) {
                // Rounded up, so the last second still shows 1.
                callback.slowModeUpdate((remainingMs + TICK_MS - 1) / TICK_MS);
                handler.postDelayed(this, Math.min(TICK_MS, remainingMs));
            } else {
                counterRunning = false;
                callback.slowModeEnded();
            }
        }
    };

    SlowModeController(SlowmodePersistence persistence, long channelId, SlowModeCallback callback) {
        this.persistence = persistence;
        this.channelKey = Long.toString(channelId);
        this.callback = callback;
    }

    void onSlowModeChanged(boolean isSlowModeActive, long slowModeIntervalMs) {
        this.slowModeActive = isSlowModeActive;
        this.slowModeIntervalMs = slowModeIntervalMs;
        if (!isSlowModeActive) {
            stopSlowModeCounter();
        }
    }

    /**
     * Moderators are not limited, so their messages start no wait.
     */
    void messageSent(boolean isModerator) {
        if (slowModeActive && !isModerator) {
            writeLastSent(System.currentTimeMillis());
            startSlowModeCounter();
        }
    }

    boolean isSlowModeRestrictionActive() {
        return slowModeActive && remainingMs() > 0;
    }

    /**
     * Reports slowModeStarted, then the remaining seconds once a second, then slowModeEnded.
     * Does nothing while a count is already running.
     */
    void startSlowModeCounter() {
        if (!counterRunning) {
            counterRunning = true;
            callback.slowModeStarted();
            tick.run();
        }
    }

    void stopSlowModeCounter() {
        handler.removeCallbacks(tick);
        counterRunning = false;
    }

    private long remainingMs() {
        Long lastSent = readTimestamps().get(channelKey);
        if (lastSent == null) {
            return 0;
        }
        return lastSent + slowModeIntervalMs - System.currentTimeMillis();
    }

    private void writeLastSent(long timestamp) {
        Map<String, Long> timestamps = readTimestamps();
        timestamps.put(channelKey, timestamp);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Long> entry : timestamps.entrySet()) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(entry.getKey()).append(':').append(entry.getValue());
        }
        persistence.write(sb.toString());
    }

    /**
     * The stored string holds "channelId:millis" pairs separated by ';'. Unreadable pairs are
     * skipped.
     */
    private Map<String, Long> readTimestamps() {
        Map<String, Long> timestamps = new LinkedHashMap<>();
        String stored = persistence.read();
        if (stored != null && !stored.isEmpty()) {
            for (String pair : stored.split(";")) {
                int colon = pair.indexOf(':');
                if (colon > 0) {
                    try {
                        timestamps.put(pair.substring(0, colon), Long.parseLong(pair.substring(colon + 1)));
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
        return timestamps;
    }
}
