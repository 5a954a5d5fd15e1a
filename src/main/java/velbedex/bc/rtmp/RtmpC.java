/*
 * Wraps one native context set up from app and device identifiers. The constructor passes them
 * straight to native init, and release calls the native release.
 */
package velbedex.bc.rtmp;

public final class RtmpC {

    public RtmpC(int appCode, int appFlavor, int appVersion, int appBrandId, String buildNumber, String deviceDescription, String deviceUDID) {
        init(appCode, appFlavor, appVersion, appBrandId, buildNumber, deviceDescription, deviceUDID);
    }

    public final void release() {
        releaseNative();
    }

    /* JNI methods */
    private native void init(int appCode, int appFlavor, int appVersion, int appBrandId, String buildNumber, String deviceDescription, String deviceUDID);

    private native void releaseNative();

}
