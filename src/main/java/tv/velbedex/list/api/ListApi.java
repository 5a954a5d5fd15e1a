/*
 * Keeps one ListLoaderImpl per distinct ListParam, created on first use through the injected
 * LoaderFactory and reused for every later call with an equal param, since the map relies on
 * ListParam's filter-based equals and hashCode. Consumers register against a param, trigger
 * reloads or position requests on its loader, and unregister from one loader or all of them.
 */
package tv.velbedex.list.api;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import quince.Preconditions;

import tv.velbedex.list.internal.loader.LoaderFactory;
import tv.velbedex.list.internal.loader.impl.ListLoaderImpl;

@Singleton
public class ListApi {

    private final Map<ListParam, ListLoaderImpl> loaders = new HashMap<>();
    private final LoaderFactory factory;

    @Inject
    public ListApi(LoaderFactory factory) {
        this.factory = factory;
    }

    public void register(ListParam param, ListConsumer callbacks) {
        Preconditions.checkNotNull(param);
        Preconditions.checkNotNull(callbacks);

        getLoader(param).addListener(callbacks);
    }

    public void reload(ListParam param) {
        Preconditions.checkNotNull(param);

        getLoader(param).reload();
    }

    public void request(ListParam param, int position) {
        Preconditions.checkNotNull(param);

        getLoader(param).request(position);
    }

    public void unregister(ListParam param, ListConsumer callbacks) {
        Preconditions.checkNotNull(param);
        Preconditions.checkNotNull(callbacks);

        // Looks up without creating, so unregistering from a param that was never used does
        // nothing.
        ListLoaderImpl loader = loaders.get(param);
        if (loader != null) {
            loader.removeListener(callbacks);
        }
    }

    public void unregister(ListConsumer callbacks) {
        Preconditions.checkNotNull(callbacks);

        for (ListLoaderImpl loader : loaders.values()) {
            loader.removeListener(callbacks);
        }

    }

    /**
     * Creates and caches on a miss; a loader stays cached after its listeners are removed.
     */
    private ListLoaderImpl getLoader(ListParam param) {
        ListLoaderImpl loader = loaders.get(param);
        if (loader == null) {
            loader = factory.createLoader(param);
            loaders.put(param, loader);
        }
        return loader;
    }

}
