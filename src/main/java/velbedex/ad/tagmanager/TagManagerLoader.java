/*
 * Loads a Tag Manager container from the bundled default resource only, and hands it to callers
 * whether they ask before or after the asynchronous load finishes. The constructor starts the load
 * and registers this object as its result callback. getContainer answers at once from a known
 * outcome, or else queues the listener. onResult drains the queue once. A failed load reaches each
 * listener as a null container.
 */
package velbedex.ad.tagmanager;

import android.content.Context;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;

import java.util.ArrayList;
import java.util.List;

public class TagManagerLoader implements ResultCallback<ContainerHolder> {
    private final String containerId;
    private final int containerResId;
    private List<TagManagerListener> listeners = new ArrayList<>();
    private ContainerHolder containerHolder;
    private boolean loadFailed;

    public TagManagerLoader(Context context, String containerId, int containerResId) {
        this.containerId = containerId;
        this.containerResId = containerResId;
        initTagManager(context);
    }

    private void initTagManager(Context context) {
        TagManager.getInstance(context).loadContainerDefaultOnly(containerId, containerResId).setResultCallback(this);
    }

    public void getContainer(TagManagerListener listener) {
        if (containerHolder != null) {
            listener.onContainerLoaded(containerHolder.getContainer());
        } else if (loadFailed) {
            listener.onContainerLoaded(null);
        } else {
            // A listener is queued only while neither outcome is known; onResult empties the list
            // after notifying it.
            listeners.add(listener);
        }
    }

    @Override
    public void onResult(ContainerHolder containerHolder) {
        if (containerHolder.getStatus().isSuccess()) {
            // State is recorded before notifying, so a listener that calls getContainer from
            // inside its callback is answered directly rather than added to the list being
            // iterated.
            this.containerHolder = containerHolder;
            for (TagManagerListener listener : listeners) {
                listener.onContainerLoaded(containerHolder.getContainer());
            }
        } else {
            loadFailed = true;
            for (TagManagerListener listener : listeners) {
                listener.onContainerLoaded(null);
            }
        }
        listeners.clear();
    }

    public interface TagManagerListener {
        void onContainerLoaded(Container container);
    }
}
