/*
 * Callback for private player events; DelegatingPrivatePlayerApiListener turns each
 * invalid-application reject into onUnknownError on the wrapped ErrorListener, so clients that
 * only know the public ErrorListener still get notified.
 */
package tv.velbedex.player.internal;

import tv.velbedex.player.api.ErrorListener;

public interface PrivatePlayerApiListener {

    final class DelegatingPrivatePlayerApiListener implements PrivatePlayerApiListener {

        private final ErrorListener errorListener;

        public DelegatingPrivatePlayerApiListener(ErrorListener errorListener) {
            this.errorListener = errorListener;
        }

        @Override
        public final void onInvalidApplicationReject() {
            errorListener.onUnknownError();
        }
    }

    void onInvalidApplicationReject();
}
