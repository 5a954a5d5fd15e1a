/*
 * Java side of a native player library, loaded when the class is first initialized.
 * initPlayerLibrary passes the SDK level and the app's data directory to the library and keeps the
 * string it returns for getRpin. createPlayer waits for the surface and calls native creation
 * while holding the class lock. The synchronized natives use that same lock, so they wait for any
 * creation in progress.
 */
package tv.velbedex.library.player.impl;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.nio.ByteBuffer;

import tv.velbedex.library.player.data.Channel;
import tv.velbedex.library.player.impl.util.NativeLibs;

class PLNative
{
    /**
     * Null until initPlayerLibrary has run; after that it holds whatever plInit returned.
     */
    private static String rpin;

    static
    {
        NativeLibs.load(PLLib.LIB_NAME);
    }

    static void initPlayerLibrary(Context context)
    {
        String dataDir;
        try
        {
            // Any NameNotFoundException is wrapped in an unchecked exception, so startup fails at
            // once instead of going on with a null directory.
            dataDir = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).dataDir;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            throw new RuntimeException(e);
        }

        rpin = plInit(Build.VERSION.SDK_INT, dataDir);
    }

    static String getRpin()
    {
        return rpin;
    }

    private static native String plInit(int sdkVersion, String dataDir);

    static void createPlayer(String userId, String sessionId, Channel.ChannelType channelType, long channelId, String channelPass, PLManager listener, long waitForSurfaceTimeout, boolean softwareAudioDecode, boolean softwareVideoDecode, int networkType, InvitationType invitationType)
    {
        // This is the same monitor the static synchronized natives use, so calls such as
        // playerCreated or stopPlayer block until the surface wait and native creation finish.
        synchronized (PLNative.class)
        {
            listener.waitForSurface(waitForSurfaceTimeout);
            // Both enums reach native code as ordinals, so reordering their constants changes the
            // integers the library receives.
            createPlayer(userId, sessionId, channelId, channelType.ordinal(), channelPass, listener, softwareAudioDecode, softwareVideoDecode, networkType, invitationType.ordinal());
        }
    }

    private static native void createPlayer(String userId, String sessionId, long channelId, int channelType, String channelPass, PLManager listener, boolean softwareAudioDecode, boolean softwareVideoDecode, int networkType, int invitationType);

    static synchronized native boolean playerCreated();

    static native void setSurfaceSize(int width, int height, int orientation);

    static native void setTargetPointer(ByteBuffer pointer);

    static native void setSurfaceReady(boolean ready);

    static synchronized native void pauseVideo();

    static native void release();

    static synchronized native void startStreaming();

    static synchronized native void stopStreaming();

    static native void switchStreamToHigherQuality();

    static native void switchStreamToLowerQuality();

    static native void disableAndSwitchStream();
    // seek to the given relative position in the stream

    static native void seekTo(int position);

    static native void set3Dto2Dconversion(boolean enable);

    static synchronized native void stopPlayer();
}
