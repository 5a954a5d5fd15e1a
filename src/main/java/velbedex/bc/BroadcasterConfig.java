/*
 * Immutable, serializable bundle of what a broadcast needs: encoding and camera choices, the
 * session and channel it publishes to, and the app and device identity that BroadcasterImpl passes
 * on to its RTMP and RGW clients.
 */
package velbedex.bc;

import java.io.Serializable;

import quince.Verify;

public class BroadcasterConfig implements Serializable {
    public final boolean openGl;
    public final boolean hardwareEncode;
    public final boolean switchableCamera;
    public final boolean autoFocus;
    public final String sessionId;
    /**
     * Numeric channel id; BroadcasterImpl passes it to the RTMP client as a decimal string and to
     * the title request as a number.
     */
    public final long channelId;
    public final String username;
    public final String description;

    /**
     * App and device identity, forwarded field by field to the RtmpC constructor.
     */
    public final int appCode;
    public final int appFlavor;
    public final int appVersion;
    public final int appBrandId;
    public final String buildNumber;
    public final String deviceDescription;
    public final String deviceUDID;

    public BroadcasterConfig(
            boolean openGl,
            boolean hardwareEncode,
            boolean switchableCamera,
            boolean autoFocus,
            String sessionId,
            long channelId,
            String username,
            String description,
            int appCode,
            int appFlavor,
            int appVersion,
            int appBrandId,
            String buildNumber,
            String deviceDescription,
            String deviceUDID
    ) {
        this.openGl = openGl;
        this.hardwareEncode = hardwareEncode;
        this.switchableCamera = switchableCamera;
        this.autoFocus = autoFocus;
        // Only sessionId and username go through Verify.verifyNotNull; every other reference is
        // stored as given.
        this.sessionId = Verify.verifyNotNull(sessionId);
        this.channelId = channelId;
        this.username = Verify.verifyNotNull(username);
        this.description = description;

        this.appCode = appCode;
        this.appFlavor = appFlavor;
        this.appVersion = appVersion;
        this.appBrandId = appBrandId;
        this.buildNumber = buildNumber;
        this.deviceDescription = deviceDescription;
        this.deviceUDID = deviceUDID;
    }
}
