/*
 * Models player states as field-less subclasses that each dispatch to one matching
 * PlayStateHandler callback through apply. Callers can therefore react to a state without
 * instanceof checks. Equality, hashing and text all depend only on the concrete class.
 */
package tv.velbedex.player.internal;

import javax.annotation.Nullable;

public abstract class PlayState {
    @Override
    public boolean equals(@Nullable Object o) {
        // Two states are equal exactly when they have the same concrete class, since no subclass
        // carries data.
        return this == o || o != null && getClass() == o.getClass();
    }

    @Override
    public int hashCode() {
        // Hashing the simple class name keeps equal instances hashing alike.
        return getClass().getSimpleName().hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    /**
     * Each subclass calls exactly one handler method and nothing else.
     */
    public abstract void apply(PlayStateHandler handler);

    public static final class Playing extends PlayState {
        @Override
        public final void apply(PlayStateHandler handler) {
            handler.onPlaying();
        }
    }

    public static final class WaitForContent extends PlayState {
        @Override
        public final void apply(PlayStateHandler handler) {
            handler.onWaitForContent();
        }
    }

    public static final class Ready extends PlayState {
        @Override
        public final void apply(PlayStateHandler handler) {
            handler.onReady();
        }
    }

    public static final class Paused extends PlayState {
        @Override
        public final void apply(PlayStateHandler handler) {
            handler.onPaused();
        }
    }

    public static final class Stopped extends PlayState {
        @Override
        public final void apply(PlayStateHandler handler) {
            handler.onStopped();
        }
    }

    public static final class Initialized extends PlayState {
        @Override
        public final void apply(PlayStateHandler handler) {
            handler.onInitialized();
        }
    }
}
