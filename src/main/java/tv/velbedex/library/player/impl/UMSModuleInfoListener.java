/*
 * Callback for AmfObject module info; noopListener ignores every call, so callers can pass it
 * instead of null.
 */
package tv.velbedex.library.player.impl;

import tv.velbedex.library.player.impl.rtmp.AmfObject;

public interface UMSModuleInfoListener
{
    public static final UMSModuleInfoListener noopListener = new UMSModuleInfoListener()
    {
        @Override
        public void onUMSModuleInfo(AmfObject amf)
        {
        }
    };

    void onUMSModuleInfo(AmfObject amf);
}
