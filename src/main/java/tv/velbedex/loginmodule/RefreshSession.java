/*
 * Tracks whether a stored session is still valid, doing all state changes on its own looper
 * thread. start loads the saved id from SharedPreferences; setting an id saves it and refreshes it
 * against the gateway, and each refresh maps the result to LoggedIn, NotLoggedIn or Unknown,
 * repeats every fifteen minutes unless NotLoggedIn, then hands the result to the post-change
 * callback or notifies listeners directly. getLoginStatus and getSessionIdNonBlocking read
 * volatile fields on the caller's thread; the other public methods only post messages. Regained
 * network triggers a refresh while the status is Unknown.
 */
package tv.velbedex.loginmodule;

import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Printer;

import com.google.common.base.Strings;

import java.util.WeakHashMap;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.gateway.RefreshSessionCall;
import tv.velbedex.utils.NetworkStateReceiver;

public final class RefreshSession {

    private static final Logger logger = LoggerFactory.getLogger(RefreshSession.class);
    /**
     * Seventeen minutes (1020000 ms), two more than the refresh period, so a looping session is
     * normally refreshed before its status is treated as stale.
     */
    protected static final long LOGIN_INFO_TIMEOUT = 17 * 60 * 1000;
    /**
     * Fifteen minutes: 1000 * 60 * 15 = 900000 ms.
     */
    private static final long REFRESH_SESSION_DELAY_MILLIS = 1000 * 60 * 15;
    private static final int MSG_LOAD_SESSION_ID = 8;
    private static final int MSG_NETWORK_AVAILABLE = 6;
    private static final int MSG_SEND_STATUS_CHANGE_NOTIFY = 7;

    private static final int MSG_SET_SESSION_ID = 5;
    private static final int MSG_ADD_LISTENER = 3;
    private static final int MSG_REMOVE_LISTENER = 4;

    private static final String KEY_SESSION_ID = "sessionId";

    final RefreshSessionHandler handler;
    private NetworkStateReceiver.NetworkStateListener networkListener;

    /**
     * The constructor blocks until the looper thread has built its handler, so handler is set
     * before any message can be sent.
     */
    RefreshSession(SharedPreferences preferences, final PostLoginStatusChangeCallback postLoginStatusChangeCallback) {
        logger.trace("Creating RefreshSession");
        final LooperThread looperThread = new LooperThread(preferences);
        looperThread.start();
        looperThread.gate.block();
        this.handler = looperThread.handler;
        this.handler.setPostLoginStatusChangeCallback(postLoginStatusChangeCallback);
        this.networkListener = new NetworkStateListenerImplementation();
        NetworkStateReceiver.addListener(this.networkListener);
    }

    /**
     * Sets the private sessionId. Runs refreshSession.
     * If the provided session id is valid - logs in automatically.
     * Save sessionid to preferences in application context
     *
     * @param sessionId Session id to set for the session
     */
    public void setSessionId(String sessionId) {
        handler.sendMessage(handler.obtainMessage(MSG_SET_SESSION_ID, sessionId));
    }

    public LoginStatus getLoginStatus() {
        return handler.getLoginStatus();
    }

    public String getSessionIdNonBlocking() {
        return handler.getSessionId();
    }

    public void addOnLoginStatusChangedListener(OnLoginStatusChangedListener listener) {
        handler.sendMessage(handler.obtainMessage(MSG_ADD_LISTENER, listener));
    }

    public void removeOnLoginStatusChangedListener(OnLoginStatusChangedListener listener) {
        handler.sendMessage(handler.obtainMessage(MSG_REMOVE_LISTENER, listener));
    }

    public void postLoginStatusChangeFinished(LoginStatus newLoginStatus) {
        // Completes the callback path: the callback gets the refresh result first, then this
        // delivers the status to listeners on the looper thread.
        handler.sendMessage(handler.obtainMessage(MSG_SEND_STATUS_CHANGE_NOTIFY, newLoginStatus));
    }

    public void start() {
        // Loads the saved id on the looper thread and refreshes it; until some refresh runs, the
        // status stays Unknown.
        handler.sendEmptyMessage(MSG_LOAD_SESSION_ID);
    }

    /**
     * Thread that owns the handler's Looper; its gate opens only after the handler exists, which
     * the RefreshSession constructor waits for.
     */
    static final class LooperThread extends Thread implements Printer {

        final ConditionVariable gate = new ConditionVariable();
        RefreshSessionHandler handler;
        private final SharedPreferences preferences;

        LooperThread(final SharedPreferences preferences) {
            logger.trace("Creating LooperThread");
            this.preferences = preferences;
        }

        public void println(final String x) {
            logger.trace("{}", x);
        }

        @Override
        public void run() {
            // Looper.prepare must come first, since a Handler built without a looper argument
            // binds to the current thread's Looper.
            Looper.prepare();
            handler = new RefreshSessionHandler(preferences);
            gate.open();
            Looper.loop();
        }
    }

    final class NetworkStateListenerImplementation implements NetworkStateReceiver.NetworkStateListener {

        @Override
        public void onNetworkStateChanged(boolean isAvailable, NetworkInfo networkInfo) {
            if (isAvailable) {
                handler.sendEmptyMessage(MSG_NETWORK_AVAILABLE);
            }
        }
    }

    static final class RefreshSessionHandler extends Handler implements Runnable {

        private String sessionId;
        private final WeakHashMap<OnLoginStatusChangedListener, Void> listeners = new WeakHashMap<OnLoginStatusChangedListener, Void>();
        /**
         * Volatile because getLoginStatus reads it from caller threads while the looper thread
         * writes it.
         */
        private volatile LoginStatus loginStatus = LoginStatus.Unknown;
        private PostLoginStatusChangeCallback postLoginStatusChangeCallback;
        /**
         * Null unless the last refresh was LoggedIn; callers, listeners and the callback all
         * receive this, while sessionId keeps the id across Unknown results so it can be retried.
         */
        private volatile String refreshedSessionId;
        private final SharedPreferences preferences;
        private volatile long loginTimeStamp = DateTime.now().getMillis();


        RefreshSessionHandler(SharedPreferences preferences) {
            logger.trace("Creating RefreshSessionHandler");
            this.preferences = preferences;
        }

        void load() {
            // A missing preference gives null, which setSessionId turns into NotLoggedIn.
            setSessionId(preferences.getString(RefreshSession.KEY_SESSION_ID, null));
        }

        private void save() {
            SharedPreferences.Editor edit = preferences.edit();
            edit.putString(RefreshSession.KEY_SESSION_ID, sessionId);
            edit.commit();
        }

        private void setSessionId(String sessionId) {
            logger.debug(">> RefreshSession:setSessionId()");
            this.sessionId = sessionId;
            // Saving before the refresh keeps the stored id even if the server rejects it, since a
            // NotLoggedIn result clears only the in-memory id.
            save();
            refreshSession();
        }

        public void setPostLoginStatusChangeCallback(PostLoginStatusChangeCallback postLoginStatusChangeCallback) {
            this.postLoginStatusChangeCallback = postLoginStatusChangeCallback;
        }

        @Override
        public void run() {
            logger.debug("run()");
            refreshSession();
        }

        private void loopRefresher() {
            logger.debug("loop()");
            removeCallbacks(this);
            postDelayed(this, REFRESH_SESSION_DELAY_MILLIS);
        }

        private void refreshSession() {
            logger.debug("entering refreshSession()");
            // Starts as Unknown, so an unexpected exception in the block below leaves the status
            // Unknown and keeps the refresh loop going.
            LoginStatus newLoginStatus = LoginStatus.Unknown;

            try {
                if (Strings.isNullOrEmpty(sessionId)) {
                	logger.debug("sessionId is not set -> Not logged in");
                	newLoginStatus = LoginStatus.NotLoggedIn;
                } else {
                	logger.debug("trying to refresh sessionId");
                	try {
                		new RefreshSessionCall().refresh(sessionId);
                		logger.debug("Refresh successful");
                		newLoginStatus = LoginStatus.LoggedIn;
                	} catch(RefreshSessionCall.RefreshSessionCallException ex) {
                		logger.warn("Could not refresh sessionId", ex);
                		// An HTTP error leaves the session undecided, giving Unknown with the id
                		// kept for the next try; any other error code ends the session.
                		if(ex.getErrorCode() == RefreshSessionCall.RefreshSessionCallErrorCode.HttpError) {
                			newLoginStatus = LoginStatus.Unknown;
                		} else {
                			newLoginStatus = LoginStatus.NotLoggedIn;
                		}
                	}
                }
            } catch (Exception e) {
                logger.error("", e);
            }
            
            // For example, an HTTP error clears refreshedSessionId, keeps sessionId and retries in
            // fifteen minutes; NotLoggedIn clears both ids and schedules nothing, though a timed
            // refresh already pending stays in place.
            switch (newLoginStatus) {
			case Unknown:
				refreshedSessionId = null;
				loopRefresher();
				break;
			case LoggedIn:
				refreshedSessionId = sessionId;
				loopRefresher();
				break;
			case NotLoggedIn:
				refreshedSessionId = sessionId = null;
				break;
			default:
				throw new IllegalArgumentException("Unexpected value for newLoginStatus: " + newLoginStatus);
			}

            // With a callback set, loginStatus and listeners are not updated here; they change
            // only when postLoginStatusChangeFinished sends the status back.
            if(postLoginStatusChangeCallback != null) {
            	postLoginStatusChangeCallback.doPostLoginStatusChange(newLoginStatus, refreshedSessionId);
            } else {
            	notifyListeners(newLoginStatus);
            }
            logger.debug("leaving refreshSession(): {}", loginStatus);
            // Stamped at the end of each completed refresh, whatever its result, restarting the
            // seventeen-minute freshness window.
            loginTimeStamp = DateTime.now().getMillis();
        }
		private void notifyListeners(LoginStatus newLoginStatus) {
			logger.debug("notifyLoginStatusChangeListeners {} -> {} (timestamp: {})", loginStatus.toString(), newLoginStatus.toString(), loginTimeStamp);
			// Listeners hear only real changes: a second LoggedIn in a row notifies nobody, even
			// if the id changed.
			if (loginStatus != newLoginStatus) {
    			loginStatus = newLoginStatus;
    			// The map cannot change during this loop, because adds and removes only arrive as
    			// later messages on this thread.
    			for (OnLoginStatusChangedListener listener : listeners.keySet()) {
					logger.trace("dispatching callback: {} {}", newLoginStatus, listener);
					listener.onLoginStatusChanged(newLoginStatus, refreshedSessionId);
				}
			}
		}

        /**
         * If the object state isn't {@link tv.velbedex.loginmodule.LoginStatus#Unknown} dispatches
         * the current state to the provided listener.
         *
         * @param listener The listener to subscribe
         */
        private void addListener(OnLoginStatusChangedListener listener) {
            // The key is weak, so the caller must keep its own reference for the listener to stay
            // registered.
            listeners.put(listener, null);

            // dispatch current state if not unknown
            if (loginStatus != LoginStatus.Unknown) {
                final LoginStatus loginStatus = this.loginStatus;
                final String sessionId = refreshedSessionId;
                logger.trace("dispatching callback: {} {}", loginStatus, listener);
                listener.onLoginStatusChanged(loginStatus, sessionId);
            }
        }

        private void removeListener(OnLoginStatusChangedListener listener) {
            listeners.remove(listener);
        }

        
        private void networkAvailable() {
        	// Only an Unknown status is retried; LoggedIn and NotLoggedIn already hold a definite
        	// answer.
        	if (loginStatus == LoginStatus.Unknown) {
        		refreshSession();
        	}
        }


        /**
         * Called from any thread: once seventeen minutes pass without a refresh the cached status
         * counts as stale, Unknown is returned and a refresh is queued.
         */
        LoginStatus getLoginStatus() {
            LoginStatus status;
            if (loginInfoExpired()) {
                scheduleRefresh();
                status = LoginStatus.Unknown;
            } else {
                status = loginStatus;
            }
            return status;
        }

        private boolean loginInfoExpired() {
            // Stamped at t, the info expires once now exceeds t + 1020000 ms; at exactly that
            // instant it still counts as fresh.
            return loginTimeStamp + LOGIN_INFO_TIMEOUT < DateTime.now().getMillis();
        }

        private void scheduleRefresh() {
            // Replaces any pending timed refresh with one that runs as soon as the looper reaches
            // it; that refresh then schedules the next unless NotLoggedIn.
            removeCallbacks(this);
            post(this);
        }

        String getSessionId() {
            return refreshedSessionId;
        }

        /**
         * Used here just to be able to handle messages in this thread's looper
         */
        @Override
        public void handleMessage(final Message msg) {
            logger.trace("handleMessage: {}", msg);
            switch (msg.what) {
                case MSG_SET_SESSION_ID:
                    setSessionId((String) msg.obj);
                    break;
                case MSG_ADD_LISTENER:
                    addListener((OnLoginStatusChangedListener) msg.obj);
                    break;
                case MSG_REMOVE_LISTENER:
                    removeListener((OnLoginStatusChangedListener) msg.obj);
                    break;
                case MSG_NETWORK_AVAILABLE:
                	networkAvailable();
                	break;
                case MSG_SEND_STATUS_CHANGE_NOTIFY:
                	LoginStatus newLoginStatus = (LoginStatus)msg.obj;
                	notifyListeners(newLoginStatus);
                	break;
                case MSG_LOAD_SESSION_ID:
                	load();
                	break;
            }
        }
    }

}
