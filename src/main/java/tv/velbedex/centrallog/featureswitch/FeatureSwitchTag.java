package tv.velbedex.centrallog.featureswitch;

/**
 * Feature switch tag represents a unique event type over our systems. Identifies the related information what at least would
 * be nice to see.
 */
public enum FeatureSwitchTag {
    /**
     * These strings must match the feature keys the service returns; renaming a constant is
     * harmless, changing a string is not.
     */
    AlignAnalytics("log.eventtracking.align"), AlignCrash("log.align.crash"),
    ChatAnalytics("log.eventtracking.chat"),
    CombinedAppCrash("log.combined.crash"),
    PlayerSDKCrash("log.playersdk.crash"),
    CombinedApp("log.eventtracking.combined");

    private final String tag;

    FeatureSwitchTag(String tag) {
        this.tag = tag;
    }

    public final String tag() {
        return this.tag;
    }
}
