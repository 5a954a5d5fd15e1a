package tv.velbedex.velbedex.tagmanager;

import android.content.Context;

import com.google.android.gms.common.api.g;
import com.google.android.gms.tagmanager.a;
import com.google.android.gms.tagmanager.b;
import com.google.android.gms.tagmanager.d;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import tv.velbedex.velbedex.R;

/**
 * Starts loading the container when constructed. Listeners that ask before the result arrives are
 * kept and notified from onResult.
 */
@Singleton
class TagManagerLoader implements g<b> {

    private static final String CONTAINER_ID = "GTM-XXXXXXX";
    private List<TagManagerListener> listeners = new ArrayList<TagManagerListener>();
    private b containerHolder;

    interface TagManagerListener {
        void onContainerLoaded(a container);
    }

    @Inject
    public TagManagerLoader(Context context) {
        // Fetch container defaults and call onResult
        d.a(context).a(CONTAINER_ID, R.raw.gtm_kchpw2_v10).a(this);
    }

    /**
     * Once a holder has been stored, callers are answered immediately. Until then they wait in the
     * list.
     */
    void getContainer(TagManagerListener listener) {
        if (containerHolder != null) {
            listener.onContainerLoaded(containerHolder.c());
        } else {
            listeners.add(listener);
        }
    }

    @Override
    public void onResult(b containerHolder) {

        // Only this branch stores the holder. Otherwise the field stays null and every waiting
        // listener receives null.
        if (containerHolder.b().c()) {
            this.containerHolder = containerHolder;

            for(TagManagerListener l : listeners) {
                l.onContainerLoaded(containerHolder.c());
            }
        } else {
            for(TagManagerListener l : listeners) {
                l.onContainerLoaded(null);
            }
        }

        // Clearing ensures each queued listener is called at most once.
        listeners.clear();
    }


}
