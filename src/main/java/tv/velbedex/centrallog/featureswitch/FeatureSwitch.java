package tv.velbedex.centrallog.featureswitch;

/**
 * Feature switch can be manage the behavior of the service.
 */
public interface FeatureSwitch {

    /**
     * Represents the state of the feature switch.
     */
    public enum State {
        /**
         * Unknown is not Disabled: the service answered but had no rule for the tag.
         */
        Unknown, Enabled, Disabled
    }

    /**
     * Implement to listen for Feature Switch updates.
     */
    public interface FeatureSwitchListener {
        /**
         * Called once when the listener is set, then again only when the state changes.
         */
        void onFeatureSwitchUpdated(State state);
    }

    /**
     * Sets a listener to receive Feature Switch updates. Triggers an update.
     * @param listener the listener
     */
    public void setListener(FeatureSwitchListener listener);

    /**
     * @return the current state of the Feature Switch
     */
    public State getState();
}
