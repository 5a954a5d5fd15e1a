/*
 * Stamps each message with the current wall-clock time, read once so both fields agree.
 */
package tv.velbedex.centrallog.extension;

import java.util.Map;

import tv.velbedex.centrallog.message.MessageComponent;

/**
 * Adds time related information to the message.
 */
public class TimestampExtension implements MessageComponent {
    private static final String TIMESTAMP_MILLIS = "u_ts_msec";
    private static final String TIMESTAMP_UNIX = "u_ts";

    @Override
    public void process(Map<String, Object> params) {
        final long current = System.currentTimeMillis();

        params.put(TIMESTAMP_MILLIS, current);
        // Integer division truncates to whole seconds, e.g. 12345 ms gives 12 s.
        params.put(TIMESTAMP_UNIX, current / 1000);
    }
}
