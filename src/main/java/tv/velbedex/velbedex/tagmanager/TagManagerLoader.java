/*
 * Loads the Tag Manager container once from the bundled default resource and hands it to listeners
 * that ask for it. Requests that arrive before the result are queued and answered together in
 * onResult, with the container on success or null on failure. Later requests are answered from the
 * stored state. Loading starts in the constructor, so it begins as soon as the instance is
 * created.
 */
package tv.velbedex.velbedex.tagmanager;

import android.content.Context;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import tv.velbedex.velbedex.R;

@Singleton
class TagManagerLoader implements ResultCallback<ContainerHolder> {

    private static final String CONTAINER_ID = "GTM-XXXXXXX";
    /**
     * Holds only listeners waiting for the first result, and is emptied once onResult has answered
     * them.
     */
    private List<TagManagerListener> listeners = new ArrayList<TagManagerListener>();
    private ContainerHolder containerHolder;
    /**
     * Set only on an unsuccessful status. While no holder is stored, each later caller receives
     * null.
     */
    private boolean loadFailed;

    interface TagManagerListener {
        void onContainerLoaded(Container container);
    }

    @Inject
    public TagManagerLoader(Context context) {
        // Fetch container defaults and call onResult
        TagManager.getInstance(context).loadContainerDefaultOnly(CONTAINER_ID, R.raw.gtm_kchpw2_v10).setResultCallback(this);
    }

    /**
     * Once a holder has been stored, callers are answered immediately. After a failed load they
     * receive null immediately. Until then they wait in the list.
     */
    void getContainer(TagManagerListener listener) {
        if (containerHolder != null) {
            listener.onContainerLoaded(containerHolder.getContainer());
        } else if (loadFailed) {
            listener.onContainerLoaded(null);
        } else {
            listeners.add(listener);
        }
    }

    @Override
    public void onResult(ContainerHolder containerHolder) {

        if (containerHolder.getStatus().isSuccess()) {
            this.containerHolder = containerHolder;

            for(TagManagerListener l : listeners) {
                l.onContainerLoaded(containerHolder.getContainer());
            }
        } else {
            loadFailed = true;
            for(TagManagerListener l : listeners) {
                l.onContainerLoaded(null);
            }
        }

        listeners.clear();
    }


}
