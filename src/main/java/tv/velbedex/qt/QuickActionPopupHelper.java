/*
 * Builds a PopupMenu anchored at a list item, fills it from the channel's type and follow state,
 * and maps the clicked item's id back to one listener call. inflateMenu must run before show()
 * does anything. Each new inflate dismisses and replaces the previous popup, so only the latest
 * one stays referenced.
 */
package tv.velbedex.qt;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import tv.velbedex.channel.Channel;
import tv.velbedex.velbedex.R;

/**
 * The quick actions of a list item, as a popup menu at the item: details, share, and follow or
 * unfollow for a live channel, attend or unattend for an upcoming event. The choice goes to the
 * listener.
 */
public class QuickActionPopupHelper implements PopupMenu.OnMenuItemClickListener {

    public interface OnQuickActionSelectedListener {
        void onDetailsQuickAction();

        void onShareQuickAction();

        void onFollowQuickAction();

        void onUnfollowQuickAction();

        void onAttendQuickAction();

        void onUnattendQuickAction();
    }

    /**
     * Item ids are distinct so onMenuItemClick can tell the entries apart; Menu.NONE is 0, so none
     * of them collides with it.
     */
    private static final int DETAILS = 1;
    private static final int SHARE = 2;
    private static final int FOLLOW = 3;
    private static final int UNFOLLOW = 4;
    private static final int ATTEND = 5;
    private static final int UNATTEND = 6;

    private final Context context;
    private final OnQuickActionSelectedListener listener;
    /**
     * Null until the first inflateMenu. dismiss() keeps the reference, so show() can reopen the
     * same menu.
     */
    private PopupMenu popupMenu;

    /**
     * The listener is called without a null check, so it must not be null.
     */
    public QuickActionPopupHelper(Context context, OnQuickActionSelectedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void inflateMenu(View anchor, Channel channel) {
        inflateMenu(anchor, channel, true);
    }

    /**
     * Builds the menu for the channel at the anchor; show() opens it.
     */
    public void inflateMenu(View anchor, Channel channel, boolean showDetails) {
        dismiss();
        popupMenu = new PopupMenu(context, anchor);
        popupMenu.setOnMenuItemClickListener(this);
        Menu menu = popupMenu.getMenu();
        if (showDetails) {
            menu.add(Menu.NONE, DETAILS, Menu.NONE, R.string.quick_action_details);
        }
        menu.add(Menu.NONE, SHARE, Menu.NONE, R.string.quick_action_share);
        // Items appear in insertion order. A followed LIVE channel with showDetails false gives
        // Share then Unfollow, while an UPCOMING channel uses the same isFollowed flag to choose
        // Unattend or Attend.
        switch (channel.type) {
            case LIVE:
                if (channel.isFollowed) {
                    menu.add(Menu.NONE, UNFOLLOW, Menu.NONE, R.string.quick_action_unfollow);
                } else {
                    menu.add(Menu.NONE, FOLLOW, Menu.NONE, R.string.quick_action_follow);
                }
                break;
            case UPCOMING:
                if (channel.isFollowed) {
                    menu.add(Menu.NONE, UNATTEND, Menu.NONE, R.string.quick_action_unattend);
                } else {
                    menu.add(Menu.NONE, ATTEND, Menu.NONE, R.string.quick_action_attend);
                }
                break;
            // Any other channel type gets only Details and Share.
            default:
                break;
        }
    }

    public void show() {
        if (popupMenu != null) {
            popupMenu.show();
        }
    }

    public void dismiss() {
        if (popupMenu != null) {
            popupMenu.dismiss();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case DETAILS:
                listener.onDetailsQuickAction();
                break;
            case SHARE:
                listener.onShareQuickAction();
                break;
            case FOLLOW:
                listener.onFollowQuickAction();
                break;
            case UNFOLLOW:
                listener.onUnfollowQuickAction();
                break;
            case ATTEND:
                listener.onAttendQuickAction();
                break;
            case UNATTEND:
                listener.onUnattendQuickAction();
                break;
            default:
                // Unknown ids are left unconsumed, so other click handling can still run.
                return false;
        }
        return true;
    }
}
