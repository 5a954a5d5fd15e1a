/*
 * Keeps the stored session id alive by asking the remote service to refresh it, and reports the
 * outcome to the session. A success records the id as confirmed, logs the user in through the
 * session and schedules the next refresh 15 minutes later on the main looper. An HTTP error, a
 * body without success or a transport failure forgets the confirmed id, clears the whole session
 * and schedules nothing. A refresh also starts whenever the network reports connected.
 * isCurrentSession lets the session tell whether a stored id is the one last confirmed.
 */
package tv.velbedex.loginmodule;

import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import tv.velbedex.ve.remoteservice.VelbedexRemoteClient;
import tv.velbedex.ve.remoteservice.data.RgwResponse;
import tv.velbedex.velbedex.DI;
import tv.velbedex.utils.NetworkStateReceiver;

final class SessionRefresher {
	
	private static final Logger log = LoggerFactory.getLogger(SessionRefresher.class);
	private static final long REFRESH_INTERVAL_MS = 15 * 60 * 1000; // 15 minutes
	private final Handler handler;
	private final VelbedexRemoteClient rgwService = DI.getComponent().remoteClient();
	private final VelbedexSession session;
	private final LoginSettings sessionStore;
	/**
	 * The id last confirmed by the server; it is null before the first success and after any
	 * failure, so isCurrentSession is false then.
	 */
	private String lastSessionId;
	private Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			refreshSession();
		}
	};
	
	SessionRefresher(VelbedexSession session, LoginSettings loginSettings) {
		this.session = session;
		this.sessionStore = loginSettings;
		// Bound to the main looper, so scheduled refreshes run on the main thread whichever thread
		// built this object.
		this.handler = new Handler(Looper.getMainLooper());
		NetworkStateReceiver.addListener(new NetworkListener());
	}
	
	final void refreshSession() {
		// Read at call time and captured, so the callback reports the id that was actually
		// refreshed even if the store changes meanwhile.
		final String sessionId = sessionStore.getSessionId();
		rgwService.refreshSession(sessionId).enqueue(new Callback<RgwResponse>() {
			@Override
			public void onResponse(Call<RgwResponse> call, Response<RgwResponse> response) {
				// Both an HTTP success and the success flag in the body are required.
				boolean refreshSucceeded = response.isSuccessful() && response.body().success;
				if (refreshSucceeded) {
					onSessionRefreshed(sessionId);
					scheduleNextRefresh();
				} else {
					// No refresh is scheduled after a failure; the cycle restarts only when
					// refreshSession is called again, for example on reconnect or from
					// saveSession.
					onRefreshFailed(sessionId);
				}
			}

			@Override
			public void onFailure(Call<RgwResponse> call, Throwable t) {
				onRefreshFailed(sessionId);
			}
		});
	}
	
	final boolean isCurrentSession(String sessionId) {
		// A null id never counts as current.
		return sessionId != null && sessionId.equals(lastSessionId);
	}
	
	private void onSessionRefreshed(String sessionId) {
		// Recorded before loginUser so that anything asking the session for its id during the
		// login already gets this id.
		lastSessionId = sessionId;
		session.loginUser(sessionId);
	}
	
	private void onRefreshFailed(String sessionId) {
		lastSessionId = null;
		session.clearSession();
	}
	
	private void scheduleNextRefresh() {
		// Dropping any pending run first leaves exactly one queued refresh, even when a reconnect
		// and a scheduled run both succeed.
		handler.removeCallbacks(refreshTask);
		handler.postDelayed(refreshTask, REFRESH_INTERVAL_MS);
	}
	
	class NetworkListener implements NetworkStateReceiver.NetworkStateListener {
		
		private NetworkListener() {}

		// @formatter:off
		@Override
		public void onNetworkStateChanged(boolean connected, NetworkInfo info) {
			// Every reconnect refreshes at once, whether or not a refresh is already queued.
			if (connected) {
				refreshSession();
			}
		}
	}
}
