package tv.velbedex.velbedex;

import dagger.ObjectGraph;

import quince.Preconditions;

public class DI {
    /**
     * Volatile so that unsynchronized getComponent calls see the component once init has set it.
     */
    private static volatile VelbedexAppComponent component;

    /**
     * The Dagger 1 graph of the classes that inject themselves with DI.inject; built with the
     * component.
     */
    private static volatile ObjectGraph objectGraph;

    /**
     * The app the component was built for.
     */
    private static VelbedexApp application;

    /**
     * Builds the component for the app; later calls with the same app keep it. Another app (a new
     * process start, or a new test under Robolectric) gets a component of its own.
     */
    public static synchronized void init(VelbedexApp velbedexApp) {
        if (component == null || application != velbedexApp) {
            application = velbedexApp;
            component = createComponent(velbedexApp);
            objectGraph = ObjectGraph.create(new LegacyInjectionModule(component));
            objectGraph.injectStatics();
        }
    }

    public static VelbedexAppComponent getComponent() {
        // Guards against use before init has run.
        Preconditions.checkNotNull(component);
        return component;
    }

    /**
     * Fills the @Inject fields of an object whose class has a Dagger 1 inject adapter.
     */
    public static void inject(Object object) {
        objectGraph.inject(object);
    }

    private static VelbedexAppComponent createComponent(VelbedexApp velbedexApp) {
        VelbedexAppModule velbedexAppModule = new VelbedexAppModule(velbedexApp);
        return DaggerVelbedexAppComponent.builder()
                .velbedexAppModule(velbedexAppModule)
                .build();
    }
}
