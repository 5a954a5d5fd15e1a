/*
 * Uses a checkbox as the tablet location toggle. A click calls enableSendLocation or
 * disableSendLocation depending on the box's new checked state, and every redraw from the base
 * class resets the box to the real state.
 */
package tv.velbedex.velbedex.broadcast;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;

import tv.velbedex.velbedex.BroadcasterSession;
import tv.velbedex.velbedex.helper.GpsLocationFilter;

public final class TabletSendLocationController extends SendLocationController {

    private final CheckBox checkBox;
    private final View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            // The click has already flipped the box, so isChecked gives the state the user asked
            // for; the base class may reset it when it redraws.
            if (checkBox.isChecked()) {
                enableSendLocation();
            } else {
                disableSendLocation();
            }
        }
    };

    TabletSendLocationController(final Activity activity, final BroadcasterSession session,
            final GpsLocationFilter.OnLocationChangedListener locationListener, final CheckBox checkBox,
            final int requestCode) {
        super(activity, session, locationListener, requestCode);

        this.checkBox = checkBox;
        checkBox.setOnClickListener(onClickListener);
    }

    @Override
    protected void updateGpsButtonState(final LocationProviderState locationProviderState) {
        // Unavailable disables the box, and the box is ticked only for Enabled. So DisabledInOS
        // shows a box that is enabled but unticked.
        checkBox.setEnabled(locationProviderState != LocationProviderState.Unavailable);
        checkBox.setChecked(locationProviderState == LocationProviderState.Enabled);
    }
}
