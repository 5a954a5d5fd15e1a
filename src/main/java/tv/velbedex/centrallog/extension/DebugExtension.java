package tv.velbedex.centrallog.extension;

import java.util.Map;

import tv.velbedex.centrallog.message.MessageComponent;

/**
 * Adds whether this message is to be handled as test data.
 */
public class DebugExtension implements MessageComponent {
    private final int test;

    /**
     * Creates a new extension.
     *
     * @param test {@code true} if this is a test request, else {@code false}
     */
    public DebugExtension(boolean test) {
        // Kept as 1 or 0, so the test field goes out as a number, not a boolean.
        this.test = test ? 1 : 0;
    }

    @Override
    public void process(Map<String, Object> params) {
        params.put("test", test);
    }
}
