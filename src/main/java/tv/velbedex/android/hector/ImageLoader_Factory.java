/*
 * Hands out ImageLoader instances for dependency injection: create returns one shared factory, and
 * each get constructs a new loader.
 */
package tv.velbedex.android.hector;

import dagger.internal.Factory;

public final class ImageLoader_Factory implements Factory<ImageLoader> {
    private static final ImageLoader_Factory INSTANCE = new ImageLoader_Factory();

    @Override
    public final ImageLoader get() {
        return new ImageLoader();
    }

    public static Factory<ImageLoader> create() {
        return INSTANCE;
    }
}
