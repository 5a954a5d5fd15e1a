/*
 * A serializable state object stored in a Bundle under a string key. store refuses to overwrite an
 * existing entry, and restore returns whatever is under the key.
 */
package tv.velbedex.android;

import android.os.Bundle;

import java.io.Serializable;

public class InstanceState implements Serializable {
    private static final String INSTANCE_STATE_KEY = "instance-state";

    /**
     * Activity and fragment Impl both use this default key, so two objects saved into one bundle
     * need the Class overload to get distinct keys.
     */
    public final void store(Bundle state) {
        store(state, INSTANCE_STATE_KEY);
    }

    public final void store(Bundle state, Class<?> key) {
        store(state, key.getName());
    }

    public final void store(Bundle state, String key) {
        // A key holds at most one object; a second store throws, naming both classes involved.
        if(state.containsKey(key)) {
            throw new IllegalStateException(String.format("An InstanceState object is already stored in the bundle: %s (tried to store: %s)", state.getSerializable(key).getClass().getName(), getClass().getName()));
        }
        state.putSerializable(key, this);
    }

    public final static InstanceState restore(Bundle state) {
        return restore(state, INSTANCE_STATE_KEY);
    }

    /**
     * The key is the class's fully qualified name.
     */
    public final static InstanceState restore(Bundle state, Class<?> key) {
        return restore(state, key.getName());
    }

    public final static InstanceState restore(Bundle state, String key) {
        // Returns null when the key is absent, and fails the cast if another Serializable type is
        // stored there.
        return (InstanceState)state.getSerializable(key);
    }
}
