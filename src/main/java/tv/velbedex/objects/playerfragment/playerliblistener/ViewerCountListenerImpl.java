package tv.velbedex.objects.playerfragment.playerliblistener;

import quince.Optional;

import tv.velbedex.objects.data.property.CurrentViewersProperty;
import tv.velbedex.player.api.ViewerCountListener;
import tv.velbedex.velbedex.DI;

/**
 * Feeds the current viewer count of one session into its CurrentViewersProperty; a disabled count
 * becomes absent. Total viewers are not shown anywhere.
 */
public class ViewerCountListenerImpl implements ViewerCountListener {

    private final CurrentViewersProperty currentViewersProperty;

    public ViewerCountListenerImpl(final String sessionUuid) {
        this.currentViewersProperty = DI.getComponent().propertyStore().currentViewers(sessionUuid);
    }

    @Override
    public void onCurrentViewersDisabled() {
        currentViewersProperty.set(Optional.<Long>absent());
    }

    @Override
    public void onCurrentViewersUpdated(final long currentViewers) {
        currentViewersProperty.set(Optional.of(currentViewers));
    }

    @Override
    public void onTotalViewersDisabled() {
    }

    @Override
    public void onTotalViewersUpdated(final long totalViewers) {
    }
}
