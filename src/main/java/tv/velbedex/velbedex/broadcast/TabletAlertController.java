/*
 * Shows tablet alerts by writing text into a single BroadcasterAlert view and then showing or
 * hiding that view.
 */
package tv.velbedex.velbedex.broadcast;

import android.content.Context;

import com.google.common.base.Preconditions;

final class TabletAlertController extends AlertController {

    private final BroadcasterAlert alertView;

    TabletAlertController(final Context context, final BroadcasterAlert alertView) {
        super(context);
        this.alertView = alertView;
    }

    @Override
    void show(final String title, final String message) {
        // Joins title and message with one space, because the view holds a single text.
        show(String.format("%s %s", title, message));
    }

    @Override
    void show(final String message) {
        // A null message throws NullPointerException before the view is changed.
        this.alertView.setText(Preconditions.checkNotNull(message));
        this.alertView.show();
    }

    @Override
    void hide() {
        this.alertView.hide();
    }
}
