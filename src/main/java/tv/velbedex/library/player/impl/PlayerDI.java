package tv.velbedex.library.player.impl;

import android.content.Context;

import com.google.common.base.Preconditions;

import dagger.ObjectGraph;

import tv.velbedex.config.Config;
import tv.velbedex.library.player.impl.gateway.GatewayDI;
import tv.velbedex.library.player.impl.gateway.GatewayModule;

/**
 * Process-wide holder for the single Dagger object graph.
 */
public class PlayerDI {
    private static volatile ObjectGraph objectGraph;

    /**
     * Only the first call builds the graph, from the application context. Later calls return it
     * and ignore their arguments.
     */
    public static synchronized ObjectGraph init(Context context, Config config) {
        if (objectGraph == null) {
            Context appContext = context.getApplicationContext();
            ObjectGraph realGraph = ObjectGraph.create(
                    new PlayerModule(appContext)
            );
            objectGraph = realGraph;
            // The gateway has its own (Dagger 2) component, built from the same context.
            GatewayDI.init(new GatewayModule(appContext));
            objectGraph.injectStatics();
        }
        return objectGraph;
    }

    /**
     * For an externally built graph. Fails if one is already set, and unlike the other init it
     * does not call injectStatics. The gateway's own component is built from a Context, so
     * whoever builds the graph also calls GatewayDI.init.
     */
    public static synchronized void init(ObjectGraph objectGraph) {
        Preconditions.checkState(PlayerDI.objectGraph == null, "PlayerDI is already initialized!");
        PlayerDI.objectGraph = Preconditions.checkNotNull(objectGraph);
    }

    /**
     * Throws NullPointerException if neither init has run.
     */
    public static void inject(Object obj) {
        objectGraph.inject(obj);
    }

    public static <T> T get(Class<T> type) {
        return objectGraph.get(type);
    }
}
