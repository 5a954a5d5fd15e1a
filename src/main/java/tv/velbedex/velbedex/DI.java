package tv.velbedex.velbedex;

import quince.Preconditions;

public class DI {
    /**
     * Volatile so that unsynchronized getComponent calls see the component once init has set it.
     */
    private static volatile VelbedexAppComponent component;

    /**
     * Only the first call builds the component. Later calls, even with another app, keep it.
     */
    public static synchronized void init(VelbedexApp velbedexApp) {
        if (component == null) {
            component = createComponent(velbedexApp);
        }
    }

    public static VelbedexAppComponent getComponent() {
        // Guards against use before init has run.
        Preconditions.checkNotNull(component);
        return component;
    }

    private static VelbedexAppComponent createComponent(VelbedexApp velbedexApp) {
        VelbedexAppModule velbedexAppModule = new VelbedexAppModule(velbedexApp);
        return DaggerVelbedexAppComponent.builder()
                .velbedexAppModule(velbedexAppModule)
                .build();
    }
}
