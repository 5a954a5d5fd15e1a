/*
 * Immutable value object that carries the app, build, device and session identifiers for a UMS
 * connection. Callers cannot use the private constructor and must pick one of two static
 * factories. One builds a "viewer" config with device fields defaulted and no multicast key. The
 * other builds a "multicastProxy" config with only the multicast key and session ids. The equals,
 * hashCode and toString methods all cover the same sixteen fields, including the constant
 * appFlavor, so any new field has to be added to all three.
 */
package tv.velbedex.ums;

import javax.annotation.Nullable;

import quince.Strings;
import quince.Verify;

/**
 * Data object for UMS configuration.
 */
public final class UmsConfig {

    /**
     * Initialized as default.
     */
    public final String appFlavor = "default";

    /**
     * The equals and hashCode methods dereference type, buildNumber and buildTime without null
     * checks, so a null in these would throw there rather than in the constructor.
     */
    public final int appId;
    public final int appVersion;
    public final String type;
    public final String buildNumber;
    public final String buildTime;

    @Nullable public final String rpin;
    @Nullable public final String rsid;
    @Nullable public final String apiKey;
    /**
     * A boxed Double compared with Double.equals, so NaN equals NaN and 0.0 differs from -0.0 when
     * configs are compared.
     */
    @Nullable public final Double apiKeyVersion;
    @Nullable public final String applicationBundle;

    /**
     * The viewer factory fills these five device fields with placeholders when they are missing,
     * so only control-layer configs leave them null.
     */
    @Nullable public final String deviceManufacturer;
    @Nullable public final String deviceModel;
    @Nullable public final String deviceVersion;
    @Nullable public final String deviceOS;
    @Nullable public final String deviceType;
    @Nullable public final String multicastKey;

    /**
     * Stores every argument as given, and type is the only one passed through a null check. Many
     * adjacent String parameters share one type, and their order differs from both factories
     * (apiKey comes right after type, rpin and rsid near the end). A swapped argument therefore
     * compiles silently and lands in the wrong field.
     */
    private UmsConfig(
            int appId,
            int appVersion,
            String type,
            @Nullable String apiKey,
            @Nullable Double apiKeyVersion,
            @Nullable String applicationBundle,
            String buildNumber,
            String buildTime,
            @Nullable String deviceManufacturer,
            @Nullable String deviceModel,
            @Nullable String deviceVersion,
            @Nullable String deviceOS,
            @Nullable String deviceType,
            @Nullable String rpin,
            @Nullable String rsid,
            @Nullable String multicastKey
    ) {
        this.appId = appId;
        this.appVersion = appVersion;
        this.apiKey = apiKey;
        this.apiKeyVersion = apiKeyVersion;
        this.applicationBundle = applicationBundle;
        this.buildNumber = buildNumber;
        this.buildTime = buildTime;
        this.deviceManufacturer = deviceManufacturer;
        this.deviceModel = deviceModel;
        this.deviceVersion = deviceVersion;
        this.deviceOS = deviceOS;
        this.deviceType = deviceType;
        this.rpin = rpin;
        this.rsid = rsid;
        this.multicastKey = multicastKey;
        this.type = Verify.verifyNotNull(type);
    }

    /**
     * The device parameter is stored as deviceOS, and type is fixed to "viewer" with no multicast
     * key. Null or empty device fields are replaced by placeholders, so deviceManufacturer,
     * deviceModel, deviceVersion, deviceOS and deviceType are never null or empty in the result.
     * For example, deviceModel "" becomes "UnknownModel" and device null becomes "UnknownOS".
     */
    public static UmsConfig createForPlayerSdk(
            int appId,
            int appVersion,
            @Nullable String apiKey,
            @Nullable Double apiKeyVersion,
            @Nullable String applicationBundle,
            String buildNumber,
            String buildTime,
            @Nullable String device,
            @Nullable String deviceType,
            @Nullable String deviceManufacturer,
            @Nullable String deviceModel,
            @Nullable String deviceVersion,
            @Nullable String rpin,
            @Nullable String rsid
    ) {
        // The length limits apply only when the value is present, and null skips the check. For
        // example, a 255-character apiKey passes, while a 256-character one fails Verify.verify
        // before any object is built.
        if (apiKey != null) {
            Verify.verify(apiKey.length() <= 255);
        }
        if (applicationBundle != null) {
            Verify.verify(applicationBundle.length() <= 255);
        }
        // Arguments are positional and must follow the constructor order. Note that device goes
        // into the deviceOS slot, after deviceVersion, even though it is listed earlier in this
        // method's parameters.
        return new UmsConfig(
                appId,
                appVersion,
                "viewer",
                apiKey,
                apiKeyVersion,
                applicationBundle,
                buildNumber,
                buildTime,
                (Strings.isNullOrEmpty(deviceManufacturer)) ? "UnknownManufacturer" : deviceManufacturer,
                (Strings.isNullOrEmpty(deviceModel)) ? "UnknownModel" : deviceModel,
                (Strings.isNullOrEmpty(deviceVersion)) ? "UnknownVersion" : deviceVersion,
                (Strings.isNullOrEmpty(device)) ? "UnknownOS" : device,
                (Strings.isNullOrEmpty(deviceType)) ? "UnknownType" : deviceType,
                rpin,
                rsid,
                null
        );
    }

    /**
     * Fixes type to "multicastProxy" and leaves every API and device field null. The multicastKey
     * argument is stored without any check or placeholder.
     */
    public static UmsConfig createForControlLayerSdk(int appId, int appVersion, String multicastKey, String buildNumber, String buildTime, @Nullable String rpin, @Nullable String rsid) {
        return new UmsConfig(
                appId,
                appVersion,
                "multicastProxy",
                null,
                null,
                null,
                buildNumber,
                buildTime,
                null,
                null,
                null,
                null,
                null,
                rpin,
                rsid,
                multicastKey
        );
    }

    /**
     * Only an object of exactly this class can be equal, so a subclass instance never matches.
     * Nullable fields are compared null-safely: two nulls match, while null against a value does
     * not.
     */
    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UmsConfig config = (UmsConfig) o;

        if (appId != config.appId) return false;
        if (appVersion != config.appVersion) return false;
        if (!type.equals(config.type)) return false;
        if (!buildNumber.equals(config.buildNumber)) return false;
        if (!buildTime.equals(config.buildTime)) return false;
        // Always true between two instances, since appFlavor is the same constant in each, but it
        // is kept so equals mirrors hashCode.
        if (!appFlavor.equals(config.appFlavor)) return false;
        if (rpin != null ? !rpin.equals(config.rpin) : config.rpin != null) return false;
        if (rsid != null ? !rsid.equals(config.rsid) : config.rsid != null) return false;
        if (apiKey != null ? !apiKey.equals(config.apiKey) : config.apiKey != null) return false;
        if (apiKeyVersion != null ? !apiKeyVersion.equals(config.apiKeyVersion) : config.apiKeyVersion != null)
            return false;
        if (applicationBundle != null ? !applicationBundle.equals(config.applicationBundle) : config.applicationBundle != null)
            return false;
        if (deviceManufacturer != null ? !deviceManufacturer.equals(config.deviceManufacturer) : config.deviceManufacturer != null)
            return false;
        if (deviceModel != null ? !deviceModel.equals(config.deviceModel) : config.deviceModel != null) return false;
        if (deviceVersion != null ? !deviceVersion.equals(config.deviceVersion) : config.deviceVersion != null)
            return false;
        if (deviceOS != null ? !deviceOS.equals(config.deviceOS) : config.deviceOS != null) return false;
        if (deviceType != null ? !deviceType.equals(config.deviceType) : config.deviceType != null) return false;
        // Negates the mismatch test, so true means the multicast keys are equal or both null.
        return !(multicastKey != null ? !multicastKey.equals(config.multicastKey) : config.multicastKey != null);

    }

    /**
     * Combines the same fields in the same order as equals, with a multiplier of 31 and 0 for any
     * null field. Overflow wraps silently in int arithmetic, which is harmless for hashing. Equal
     * configs therefore always give equal hashes.
     */
    @Override
    public int hashCode() {
        int result = appId;
        result = 31 * result + appVersion;
        result = 31 * result + type.hashCode();
        result = 31 * result + buildNumber.hashCode();
        result = 31 * result + buildTime.hashCode();
        result = 31 * result + appFlavor.hashCode();
        result = 31 * result + (rpin != null ? rpin.hashCode() : 0);
        result = 31 * result + (rsid != null ? rsid.hashCode() : 0);
        result = 31 * result + (apiKey != null ? apiKey.hashCode() : 0);
        result = 31 * result + (apiKeyVersion != null ? apiKeyVersion.hashCode() : 0);
        result = 31 * result + (applicationBundle != null ? applicationBundle.hashCode() : 0);
        result = 31 * result + (deviceManufacturer != null ? deviceManufacturer.hashCode() : 0);
        result = 31 * result + (deviceModel != null ? deviceModel.hashCode() : 0);
        result = 31 * result + (deviceVersion != null ? deviceVersion.hashCode() : 0);
        result = 31 * result + (deviceOS != null ? deviceOS.hashCode() : 0);
        result = 31 * result + (deviceType != null ? deviceType.hashCode() : 0);
        result = 31 * result + (multicastKey != null ? multicastKey.hashCode() : 0);
        return result;
    }

    /**
     * String fields are wrapped in single quotes, so a null prints as 'null' (for example
     * rpin='null'). apiKeyVersion is printed unquoted, like the int fields.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("UmsConfig{");
        sb.append("appId=").append(appId);
        sb.append(", appVersion=").append(appVersion);
        sb.append(", type='").append(type).append('\'');
        sb.append(", buildNumber='").append(buildNumber).append('\'');
        sb.append(", buildTime='").append(buildTime).append('\'');
        sb.append(", appFlavor='").append(appFlavor).append('\'');
        sb.append(", rpin='").append(rpin).append('\'');
        sb.append(", rsid='").append(rsid).append('\'');
        sb.append(", apiKey='").append(apiKey).append('\'');
        sb.append(", apiKeyVersion=").append(apiKeyVersion);
        sb.append(", applicationBundle='").append(applicationBundle).append('\'');
        sb.append(", deviceManufacturer='").append(deviceManufacturer).append('\'');
        sb.append(", deviceModel='").append(deviceModel).append('\'');
        sb.append(", deviceVersion='").append(deviceVersion).append('\'');
        sb.append(", deviceOS='").append(deviceOS).append('\'');
        sb.append(", deviceType='").append(deviceType).append('\'');
        sb.append(", multicastKey='").append(multicastKey).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
