package tv.velbedex.velbedex;

import dagger.Component;

import javax.inject.Singleton;

/**
 * Application component.
 *
 * @see VelbedexApp
 * @see VelbedexAppComponent
 */
@Component(
    modules = { VelbedexAppModule.class }
)
@Singleton
public interface HoloAppComponent extends VelbedexAppComponent {
    // Adds tablet activity injection on top of what VelbedexAppComponent declares.
    void inject(TabletVelbedexActivity tabletVelbedexActivity);
}
