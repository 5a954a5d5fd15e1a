package tv.velbedex.centrallog.extension;

import java.util.Map;

import quince.Preconditions;

import tv.velbedex.centrallog.message.MessageComponent;

/**
 * adds {@code session_id} and {@code rpin} fields to the message.
 */
public class SessionExtension implements MessageComponent {
    private final String sessionId;
    private final String rpin;

    /**
     * Creates a new extension.
     *
     * @param sessionId the session id
     * @param rpin related rpin
     */
    public SessionExtension(String sessionId, String rpin) {
        // Both values are checked once here and then written unchanged into every message.
        this.sessionId = Preconditions.checkNotNull(sessionId);
        this.rpin = Preconditions.checkNotNull(rpin);
    }

    @Override
    public void process(Map<String, Object> params) {
        // A logged component's own session_id or rpin is overwritten when this extension runs
        // after it.
        params.put("session_id", this.sessionId);
        params.put("rpin", this.rpin);
    }
}
