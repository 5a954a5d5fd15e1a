/*
 * Reports the player's play/pause state and seek position to a UmsClient and registers itself as
 * that client's listener on construction. Play and pause are sent only when they change the
 * recorded state. A failed play/pause send is retried on the executor following a RetryStrategy,
 * but only while connected. Seek messages are sent once, with no retry.
 */
package tv.velbedex.ums;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Optional;

public class ChannelInfoClient implements UmsClient.UmsClientListener {
    private static final Logger logger = LoggerFactory.getLogger(ChannelInfoClient.class);

    private final UmsClient umsClient;
    /**
     * Volatile because the scheduled retry task reads these on an executor thread.
     */
    private volatile boolean isLastSentPlaying;
    private volatile boolean needsManualReScheduleOnFailure;
    private final ScheduledExecutorService executor;
    private final Duration rescheduleDelay;
    private final int maxRetries;

    public ChannelInfoClient(UmsClient umsClient, ScheduledExecutorService executor) {
        // Defaults: retries one second apart, at most three, passed to
        // RetryStrategy.LimitedConstant.
        this(umsClient, executor, Duration.standardSeconds(1L), 3);
    }

    ChannelInfoClient(UmsClient umsClient, ScheduledExecutorService executor, Duration rescheduleDelay, int maxRetries) {
        this.umsClient = umsClient;
        umsClient.addListener(this);
        this.executor = executor;
        this.rescheduleDelay = rescheduleDelay;
        this.maxRetries = maxRetries;
    }

    public void channelInfoSendPlaying() {
        if (!isLastSentPlaying) {
            OutboundUmsMessage.Playing playing = new OutboundUmsMessage.Playing(true);
            sendPlaying(playing);
            // Recorded whether or not the send succeeded, so a repeat call with the same state
            // sends nothing and only the scheduled retry resends it.
            isLastSentPlaying = playing.playing;
        }
    }

    public void channelInfoSendPausing() {
        if (isLastSentPlaying) {
            OutboundUmsMessage.Playing playing = new OutboundUmsMessage.Playing(false);
            sendPlaying(playing);
            isLastSentPlaying = playing.playing;
        }
    }

    public void channelInfoSendSeek(Duration pos, Duration length) {
        sendSeek(new OutboundUmsMessage.Seek(pos.getStandardSeconds(), length.getStandardSeconds()));
    }

    private void repeatLastPlaying() {
        sendPlaying(new OutboundUmsMessage.Playing(isLastSentPlaying));
    }

    private void sendPlaying(OutboundUmsMessage.Playing playing) {
        // Each new send gets a fresh strategy, and its retries reuse that instance so the retry
        // count carries over.
        sendPlaying(playing, new RetryStrategy.LimitedConstant(rescheduleDelay, maxRetries));
    }

    private void sendPlaying(final OutboundUmsMessage.Playing playing, final RetryStrategy retryStrategy) {
        final boolean isSent = umsClient.sendOutboundUmsMessage(playing);
        if (!isSent) {
            final Optional<Duration> nextDelay = retryStrategy.nextDelay();
            // Retries are scheduled only between onConnected and a disconnect or connection error,
            // and stop once the strategy returns no delay.
            if (needsManualReScheduleOnFailure && nextDelay.isPresent()) {
                Long.valueOf(nextDelay.get().getMillis());
                executor.schedule(new Runnable() {
                    @Override
                    public void run() {
                        // Sends the state recorded when the retry runs, so a pause issued in the
                        // meantime is what gets sent.
                        OutboundUmsMessage.Playing retryPlaying = new OutboundUmsMessage.Playing(isLastSentPlaying);
                        sendPlaying(retryPlaying, retryStrategy);
                    }
                }, nextDelay.get().getMillis(), TimeUnit.MILLISECONDS);
            }
        }
    }

    private void sendSeek(OutboundUmsMessage.Seek seek) {
        umsClient.sendOutboundUmsMessage(seek);
    }

    @Override
    public void onConnected(boolean isReconnect) {
        needsManualReScheduleOnFailure = true;
        if (isReconnect) {
            // Reports the recorded state again over the new connection.
            repeatLastPlaying();
        }
    }

    @Override
    public void onReject(InboundUmsMessage.Reject reject) {
    }

    @Override
    public void onDisconnected() {
        needsManualReScheduleOnFailure = false;
    }

    @Override
    public void onConnectionError() {
        needsManualReScheduleOnFailure = false;
    }
}
