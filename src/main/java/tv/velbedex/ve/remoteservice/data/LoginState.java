/*
 * Tracks the signed-in RemoteUser and tells registered listeners whenever it changes. login and
 * logout must alternate: login verifies that no user is set and logout that one is, and each then
 * notifies every listener with the new state.
 */
package tv.velbedex.ve.remoteservice.data;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import quince.Preconditions;
import quince.Verify;

@Singleton
public class LoginState {
    private final Set<LoginStateListener> listeners = new HashSet<>();
    private RemoteUser user;

    @Inject
    public LoginState() {
    }

    public interface LoginStateListener {
        void onLoginStateChanged(boolean loggedIn, RemoteUser user);
    }

    /**
     * The new listener is called at once with the current state, so it never misses a login made
     * before it subscribed. Adding the same listener twice leaves the set unchanged but still
     * repeats this call.
     */
    public void addListener(LoginStateListener listener) {
        listeners.add(Preconditions.checkNotNull(listener));
        listener.onLoginStateChanged(user != null, user);
    }

    public void removeListener(LoginStateListener listener) {
        listeners.remove(Preconditions.checkNotNull(listener));
    }

    public void login(RemoteUser user) {
        Verify.verify(this.user == null);
        this.user = Preconditions.checkNotNull(user);
        callback();
    }

    public void logout() {
        Verify.verify(this.user != null);
        this.user = null;
        callback();
    }

    public boolean isLoggedIn() {
        return user != null;
    }

    public RemoteUser getUser() {
        return user;
    }

    /**
     * Walks the HashSet in no fixed order. A listener must not add or remove listeners from inside
     * its callback, because changing the set mid-iteration makes its iterator throw
     * ConcurrentModificationException.
     */
    private void callback() {
        for (LoginStateListener listener : listeners) {
            listener.onLoginStateChanged(user != null, user);
        }
    }
}
