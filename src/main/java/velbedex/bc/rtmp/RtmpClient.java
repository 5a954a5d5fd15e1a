/*
 * Commands an owner sends to a broadcast session, ending with destroy.
 */
package velbedex.bc.rtmp;

public interface RtmpClient {

    void setHlsCompatibility(boolean hlsCompatibility);

    void startBroadcast();

    void stopBroadcast();

    void saveRecord(String title, String tagline, String description);

    void dropRecord();

    void destroy();

}
