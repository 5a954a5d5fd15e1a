/*
 * Wraps a ready-made key/value map and copies all its entries into the message, overwriting keys
 * already present.
 */
package tv.velbedex.centrallog.message;

import java.util.Map;

public class CentralLogMessage implements MessageComponent {

    private final Map<String, Object> params;

    public CentralLogMessage(Map<String, Object> params) {
        this.params = params;
    }

    @Override
    public void process(Map<String, Object> message) {
        message.putAll(params);
    }
}
