/*
 * Puts a downstream LogSink behind a feature switch whose state arrives through the listener
 * callback, and the constructor registers itself as that listener. Until a state is known, records
 * are held in memory. When the switch reports Enabled, the held records are replayed to the sink
 * in arrival order and later records pass straight through. When it reports Disabled, held and
 * later records are dropped.
 */
package tv.velbedex.centrallog.output;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.centrallog.featureswitch.FeatureSwitch;

public class FeatureSwitchSinkAdapter implements FeatureSwitch.FeatureSwitchListener, LogSink {

    private static final Logger logger = LoggerFactory.getLogger(FeatureSwitchSinkAdapter.class);

    private final LogSink sink;
    private final List<Map<String, Object>> buffer = new ArrayList<>();
    /**
     * Starts as Unknown so records written before the first callback are buffered rather than
     * lost.
     */
    private FeatureSwitch.State state = FeatureSwitch.State.Unknown;

    public FeatureSwitchSinkAdapter(final FeatureSwitch featureSwitch, final LogSink sink) {
        this.sink = sink;
        featureSwitch.setListener(this);
    }

    @Override
    public void write(final Map<String, Object> jsonObject) {
        switch (state) {
            case Enabled:
                sink.write(jsonObject);
                break;

            case Unknown:
                // The buffer has no size limit and grows until the switch reports a state.
                buffer.add(jsonObject);
                break;

            case Disabled:
                break;

        }
    }

    @Override
    public void onFeatureSwitchUpdated(FeatureSwitch.State state) {
        logger.info("Feature switch state: {}", state.name());
        switch (state) {
            case Enabled:
                // The replay happens before the state field changes, so the sink gets the held
                // records first.
                for (Map<String, Object> log : buffer) {
                    sink.write(log);
                }
                buffer.clear();
                break;

            case Disabled:
                buffer.clear();
                break;
        }
        // The state is set only after the buffer is replayed or cleared; an update to Unknown does
        // neither, and later writes buffer again.
        this.state = state;
    }
}
