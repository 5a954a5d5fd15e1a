/*
 * Asks a remote feature endpoint whether the tag given at construction is switched on, and reports
 * the result to one listener. Setting a listener first reports the cached state, then posts a form
 * with the platform and rpin in the background. The response callback maps the tag's entry to
 * Enabled or Disabled, or to Unknown if the tag is absent. The listener is called again only when
 * the state changes.
 */
package tv.velbedex.centrallog.featureswitch;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a basic implementation for the Feature Switch API called at {@linkplain FeatureSwitch#setListener(FeatureSwitchListener) setListener(..)}.
 */
public class FeatureSwitchImpl implements FeatureSwitch {
    private static final Logger logger = LoggerFactory.getLogger(FeatureSwitchImpl.class);
    private static final String FEATURE_SWITCH_API_URL = "https://www.streaming.example/ajax/features/v1.json";
    private static final String FEATURE_SWITCH_RPIN_KEY = "rpin";
    private static final String FEATURE_SWITCH_PLATFORM_KEY = "platform";
    private static final String FEATURE_SWITCH_PLATFORM_VALUE = "android";

    private final OkHttpClient client;
    private final Gson gson;
    private final String rpin;
    private String tag;
    /**
     * Starts as null, so getState and the first listener call can report null before any response
     * arrives.
     */
    private State state;
    private FeatureSwitchListener listener;

    public FeatureSwitchImpl(FeatureSwitchTag tag, String rpin) {
        this.client = new OkHttpClient();
        this.gson = new Gson();
        this.tag = tag.tag();
        this.rpin = rpin;
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public void setListener(FeatureSwitchListener listener) {
        this.listener = listener;
        if (listener != null) {
            // The cached state is delivered before the request is sent, so a new listener hears
            // something at once, possibly null.
            listener.onFeatureSwitchUpdated(state);
            update();
        }
    }

    private void update() {
        final MultipartBody formBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(FEATURE_SWITCH_PLATFORM_KEY, FEATURE_SWITCH_PLATFORM_VALUE)
                .addFormDataPart(FEATURE_SWITCH_RPIN_KEY, rpin)
                .build();

        final Request request = new Request.Builder()
                .url(FEATURE_SWITCH_API_URL)
                .post(formBody)
                .build();

        // enqueue runs the request off the calling thread, and a failed request leaves the state
        // as it was.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // don't care
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                try {
                    Response result = gson.fromJson(response.body().string(), Response.class);

                    // A response whose success is false leaves the state unchanged and notifies no
                    // one.
                    if (result.success) {
                        for (Map.Entry<String, Boolean> entry : result.features.entrySet()) {
                            if (tag.equals(entry.getKey())) {
                                // For example, features {"log.align.crash": false} with tag
                                // log.align.crash yields Disabled.
                                setState(entry.getValue()? State.Enabled : State.Disabled);
                                return;
                            }
                        }
                        // no rule defined for this tag
                        setState(State.Unknown);
                    }
                } catch (JsonSyntaxException e) {
                    logger.error("Invalid JSON response from Feature Switch API.", e);
                }
            }
        });
    }

    private void setState(State state) {
        // Only transitions reach the listener, so repeated identical responses trigger no
        // callback.
        if (state != this.state) {
            this.state = state;
            if (listener != null) {
                listener.onFeatureSwitchUpdated(this.state);
            }
        }
    }
}
