/*
 * Control surface of a live camera broadcast: camera presence checks, recorder setup and teardown,
 * broadcast start and stop, record save or drop, flash and audio mute.
 */
package velbedex.bc;

import velbedex.bc.camera.CameraType;

public interface Broadcaster {

    boolean hasFrontCamera();

    boolean hasRearCamera();

    void initRecorder(CameraType type, boolean openGl, NetworkType networkType);

    void destroy();

    void dropRecord();

    void saveRecord(String title);

    void stopBroadcast(boolean saveRecord);

    void startBroadcast(String broadcastTitle);

    void switchFlash(boolean b);

    void muteAudio(boolean isMute);
}
