/*
 * Callbacks a list loader uses to hand a registered consumer item lists, errors, error clearing
 * and loading start and stop.
 */
package tv.velbedex.list.api;

import java.util.List;

import tv.velbedex.list.api.data.DisplayedContent;

public interface ListConsumer {

    void onData(List<DisplayedContent> list);

    void onError(ListQueryError error);

    void onErrorCleared();

    void onLoadingStarted();

    void onLoadingStopped();
}
