/*
 * Closed set of player error states that dispatch themselves to an ErrorStateHandler through
 * apply. NoError does nothing, ConnectionError and ContentNotPlayable each call one handler
 * method, and Rejected passes the server's reject message on. The stateless kinds compare equal by
 * runtime class alone and print as their simple class name.
 */
package tv.velbedex.player.internal;

import javax.annotation.Nullable;

import tv.velbedex.ums.InboundUmsMessage;

public abstract class ErrorState {
    public abstract void apply(ErrorStateHandler errorStateHandler);

    @Override
    public boolean equals(@Nullable Object o) {
        // Equality by runtime class only: any two ConnectionError instances are equal, while
        // NoError never equals ContentNotPlayable.
        if (this == o) return true;
        return !(o == null || getClass() != o.getClass());
    }

    @Override
    public int hashCode() {
        // Hashing the simple class name stays consistent with class-only equality. Rejected
        // overrides both methods to include its message.
        return getClass().getSimpleName().hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    public static final class NoError extends ErrorState {
        @Override
        public final void apply(ErrorStateHandler errorStateHandler) {
            // empty on purpose
        }
    }

    public static final class Rejected extends ErrorState {
        public final InboundUmsMessage.Reject reject;

        public Rejected(InboundUmsMessage.Reject reject) {
            this.reject = reject;
        }

        @Override
        public final void apply(ErrorStateHandler errorStateHandler) {
            errorStateHandler.onRejected(reject);
        }

        @Override
        public final boolean equals(@Nullable Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Rejected rejected = (Rejected) o;

            // Two rejections are equal only when their reject messages are equal.
            return reject.equals(rejected.reject);
        }

        @Override
        public final int hashCode() {
            return reject.hashCode();
        }

        @Override
        public final String toString() {
            return "Rejected{" +
                    "reject=" + reject +
                    '}';
        }
    }

    public static final class ConnectionError extends ErrorState {
        @Override
        public final void apply(ErrorStateHandler errorStateHandler) {
            errorStateHandler.onConnectionError();
        }
    }

    public static final class ContentNotPlayable extends ErrorState {
        @Override
        public final void apply(ErrorStateHandler errorStateHandler) {
            errorStateHandler.onContentNotPlayable();
        }
    }
}
