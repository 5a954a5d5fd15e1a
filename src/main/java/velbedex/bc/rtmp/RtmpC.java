package velbedex.bc.rtmp;

/**
 * The native side is set up in the constructor; release() must be called to free it.
 */
public final class RtmpC {

    public RtmpC(int width, int height, int fps, int bitrate, String camera, String userManual, String customParams) {
        init(width, height, fps, bitrate, camera, userManual, customParams);
    }

    public final void release() {
        releaseNative();
    }

    /* JNI methods */
    private native void init(int width, int height, int fps, int bitrate, String camera, String userManual, String customParams);

    private native void releaseNative();

}
