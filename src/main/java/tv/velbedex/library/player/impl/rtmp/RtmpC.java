package tv.velbedex.library.player.impl.rtmp;

import tv.velbedex.library.player.impl.util.NativeLibs;

public final class RtmpC {

    public RtmpC(int url, int id, int flags, int ticketLen, String ticket, String slu, String multi)
    {
        // API 23 and newer load only velbedex23; older releases load aceh263, then velbedex. Both
        // paths run before native init.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            NativeLibs.loadApi23libs();
        } else {
            NativeLibs.load();
        }
        this.init(url, id, flags, ticketLen, ticket, slu, multi);
    }

    public final void release()
    {
        this.releaseNative();
    }

    private native void init(int url, int id, int flags, int ticketLen, String ticket, String slu, String multi);

    private native void releaseNative();
}
