/*
 * Exposes PlayerViewBase as a public view built from a Context and an XML attribute set, adding
 * nothing of its own.
 */
package tv.velbedex.player.android;

import android.content.Context;
import android.util.AttributeSet;

import tv.velbedex.player.android.internal.player.PlayerViewBase;

public class PlayerView extends PlayerViewBase {
    public PlayerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
}
