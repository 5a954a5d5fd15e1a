/*
 * Recording lifecycle: initRecorder, then startRecording and stopRecording, release last; other
 * methods query format, read or mute.
 */
package velbedex.bc.encode.audio;

public interface AudioRecorder {

    void initRecorder();

    void startRecording();

    void stopRecording();

    void release();

    int getChannelConfiguration();

    int getAudioFormat();

    int getAudioFormatBits();

    boolean isAudioAlive();

    int readAudio(byte[] buffer, int len);

    int getSampleRate();

    void setMute(boolean mute);
}
