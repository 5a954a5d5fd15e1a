package tv.velbedex.centrallog;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

import tv.velbedex.centrallog.extension.DebugExtension;
import tv.velbedex.centrallog.extension.SessionExtension;
import tv.velbedex.centrallog.extension.TimestampExtension;
import tv.velbedex.centrallog.featureswitch.FeatureSwitchTag;
import tv.velbedex.centrallog.message.MessageComponent;
import tv.velbedex.centrallog.output.BufferedLogSink;
import tv.velbedex.centrallog.output.Sender;

/**
 * Builder for the {@code CentralLogger} object.
 */
public class CentralLoggerBuilder {
    private static final String SERVICE_URL = "https://android-log.streaming.example/android.align.crash/";
    private final FeatureSwitchTag tag;

    /**
     * Defaults: at most 100 messages per batch, checked every 60 * 1000 = 60000 ms, that is once a
     * minute.
     */
    private int batchSize = 100;
    private String serviceURL = SERVICE_URL;
    private List<MessageComponent> providers = new ArrayList<>();
    private int intervalMillis = 60 * 1000;
    private OkHttpClient.Builder builder = new OkHttpClient.Builder();
    private final String rpin;

    /**
     * Creates a new builder.
     * <p>
     * This constructor automatically adds the timestamp, session and debug message components.
     * </p>
     * @param tag the tag to identify the type of analytics type
     * @param sessionId related session id
     * @param rpin related rpin
     * @param test if {@code true}, messages are marked as test data
     */
    public CentralLoggerBuilder(FeatureSwitchTag tag, String sessionId, String rpin, boolean test) {
        this.tag = tag;
        this.rpin = rpin;

        // These three run after the logged component, so their keys (u_ts, u_ts_msec, session_id,
        // rpin, test) replace any same-named keys it sets.
        providers.add(new TimestampExtension());
        providers.add(new SessionExtension(sessionId, rpin));
        providers.add(new DebugExtension(test));
    }

    /**
     * Sets the interval between the check of buffered messages.
     *
     * @param intervalMillis interval in milliseconds
     * @return the current {@code CentralLoggerBuilder} instance
     */
    public CentralLoggerBuilder interval(int intervalMillis) {
        this.intervalMillis = intervalMillis;
        return this;
    }

    /**
     * Sets the maximum message numbers in one batch.
     *
     * @param batchSize the maximum number of messages in one batch
     * @return the current {@code CentralLoggerBuilder} instance
     */
    public CentralLoggerBuilder batchSize(int batchSize) {
        this.batchSize = batchSize;
        return this;
    }

    /**
     * Sets the URL to use communicating with the server side.
     * @param url server URL
     * @return the current {@code CentralLoggerBuilder} instance
     */
    public CentralLoggerBuilder url(String url) {
        serviceURL = url;
        return this;
    }

    /**
     * Adds a message component for the central logger.
     * @param component the message component to add
     * @return the current {@code CentralLoggerBuilder} instance
     */
    public CentralLoggerBuilder addComponent(MessageComponent component) {
        // Added components run after the default three, in insertion order; a later component
        // overwrites keys set by an earlier one.
        providers.add(component);
        return this;
    }

    /**
     * Sets a builder to use configuring OkHttp.
     * @param builder the builder to use configuring okhttp
     * @return the current {@code CentralLoggerBuilder} instance
     */
    public CentralLoggerBuilder setOkHttpBuilder(OkHttpClient.Builder builder) {
        // The builder is only read when build() creates the Sender.
        this.builder = builder;
        return this;
    }

    /**
     * Each call makes a new Sender and sink but passes the same providers list, so components
     * added after build() also reach loggers already built.
     */
    public CentralLoggerImpl build() {
        final Sender sender = new Sender(builder, serviceURL);
        final BufferedLogSink sink = new BufferedLogSink(sender, batchSize, intervalMillis);

        return new CentralLoggerImpl(providers, sink);
    }
}
