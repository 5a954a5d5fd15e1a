/*
 * Callbacks for a render surface of type T becoming available and being destroyed;
 * NoOpRenderSurfaceListener ignores both and fits wherever a listener is required but nothing
 * needs to react.
 */
package tv.velbedex.player.internal;

import velbedex.annotation.FieldsAreNonnullByDefault;
import velbedex.annotation.MethodsAreNonnullByDefault;

@FieldsAreNonnullByDefault
@MethodsAreNonnullByDefault
public interface RenderSurfaceListener<T> {

    void onSurfaceAvailable(T renderSurface);

    void onSurfaceDestroyed();

    final class NoOpRenderSurfaceListener<U> implements RenderSurfaceListener<U> {

        @Override
        public final void onSurfaceAvailable(U renderSurface) {
        }

        @Override
        public final void onSurfaceDestroyed() {
        }
    }
}
