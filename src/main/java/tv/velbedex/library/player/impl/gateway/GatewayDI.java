/*
 * Holds the single process-wide gateway component. Either init must run once before getComponent;
 * the Context form builds a default module.
 */
package tv.velbedex.library.player.impl.gateway;

import android.content.Context;

import quince.Preconditions;
import quince.Verify;

public class GatewayDI {
    /**
     * volatile lets the unsynchronized getComponent see a component that init published.
     */
    private static volatile GatewayComponent component;

    public static synchronized void init(Context context) {
        GatewayModule module = createModule(context);
        init(module);
    }

    public static synchronized  void init(GatewayModule gatewayModule){
        // A second init fails this check because a component is already set.
        Verify.verify(component == null);
        component = createComponent(gatewayModule);
    }

    public static GatewayComponent getComponent() {
        // Calling this before init fails here.
        Preconditions.checkNotNull(component);
        return component;
    }

    private static GatewayModule createModule(Context context) {
        return new GatewayModule(context);
    }

    private static GatewayComponent createComponent(GatewayModule gatewayModule) {
        return DaggerGatewayComponent.builder()
                .gatewayModule(gatewayModule)
                .build();
    }
}
