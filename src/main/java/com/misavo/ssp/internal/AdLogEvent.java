package com.misavo.ssp.internal;

/**
 * One logged ad event: its type and the message given when it was created.
 */
public class AdLogEvent {
    private final AdLogType type;
    private final String message;

    public AdLogEvent(final AdLogType type, final String message) {
        this.type = type;
        this.message = message;
    }
}
