/*
 * Callback for a list item's quick-actions button, giving the tapped view as the popup anchor and
 * its channel.
 */
package tv.velbedex.list;

import android.widget.ImageView;

import tv.velbedex.channel.Channel;

public interface QuickActionStarter {

    void onQuickActionsClick(ImageView view, Channel ch);
}
