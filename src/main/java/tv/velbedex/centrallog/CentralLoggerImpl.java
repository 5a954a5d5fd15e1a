package tv.velbedex.centrallog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.velbedex.centrallog.message.MessageComponent;
import tv.velbedex.centrallog.output.LogSink;

/**
 * Central Logger implementation class.
 */
public class CentralLoggerImpl implements CentralLogger {
    private final List<MessageComponent> components;
    private final LogSink sink;

    CentralLoggerImpl(List<MessageComponent> components, LogSink sink) {
        this.components = components;
        this.sink = sink;
    }

    /**
     * Processes the original {@code component} with already added components and writes it to the sink.
     *
     * @param component the specified message component to process and add the final message
     */
    @Override
    public void log(MessageComponent component) {
        // A fresh map for every call, so no fields carry over between messages.
        final Map<String, Object> message = new HashMap<>();

        // The logged component goes first, so the shared components overwrite any key it also
        // sets.
        component.process(message);
        for(MessageComponent c : components) {
            c.process(message);
        }
        sink.write(message);
    }
}
