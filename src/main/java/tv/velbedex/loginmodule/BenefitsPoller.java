/*
 * Polls the remote service for the user's benefit names and passes a changed set to the listener,
 * keeping the last set it reported. The constructor queues the first run at once on its handler,
 * and each run enqueues an asynchronous request and then queues itself again 20 minutes later,
 * whatever the request's outcome. The listener supplies the session id, which is read before each
 * request and checked again when the answer arrives, so answers for a session that has since
 * changed are dropped. HTTP errors and transport failures are only logged and change nothing.
 */
package tv.velbedex.loginmodule;

import android.os.Handler;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import tv.velbedex.ve.remoteservice.VelbedexRemoteClient;
import tv.velbedex.ve.remoteservice.data.BenefitsResponse;
import tv.velbedex.velbedex.DI;

/**
 * Polls the user benefits at a fixed interval and notifies the listener when they change.
 */
public final class BenefitsPoller {

	/**
	 * 1200000 ms is 20 minutes between the starts of two fetches.
	 */
	private static final long REFRESH_INTERVAL_MS = 1200000;
	private static final Logger log = LoggerFactory.getLogger(BenefitsPoller.class);
	private final SessionListener listener;
	private final VelbedexRemoteClient remoteClient;
	private final Handler handler;
	private UserBenefits benefits;
	/**
	 * The task queues itself again through refreshAndReschedule, so the single post in the
	 * constructor keeps the cycle running.
	 */
	private Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			refreshAndReschedule();
		}
	};

	public BenefitsPoller(UserBenefits currentBenefits, SessionListener listener) {
		this.benefits = currentBenefits;
		this.listener = listener;
		this.remoteClient = DI.getComponent().remoteClient();
		// Created without a Looper, so it binds to the constructing thread's looper, and every
		// poll runs on that thread.
		this.handler = new Handler();
		handler.post(refreshTask);
	}

	private void refreshAndReschedule() {
		fetchBenefits();
		// The next run is queued as soon as the request is enqueued, not when it answers, so a
		// slow or failed response never delays or stops the cycle.
		handler.postDelayed(refreshTask, REFRESH_INTERVAL_MS);
	}

	private void fetchBenefits() {
		// Read before the call and captured for the callback; it is null while the listener has no
		// valid session.
		final String sessionId = listener.getSessionId();
		remoteClient.getBenefits().enqueue(new Callback<BenefitsResponse>() {
			
			@Override
			public void onResponse(Call<BenefitsResponse> call, Response<BenefitsResponse> response) {
				// ignore responses that arrive after the session changed
				if (isSameSession(sessionId)) {
					if (response.isSuccessful()) {
						UserBenefits benefits = toUserBenefits(response.body());
						// UserBenefits.equals compares only the benefit names, so a response with
						// the same names but other membership details counts as no change.
						if (!benefits.equals(BenefitsPoller.this.benefits)) {
							listener.onBenefitsChanged(benefits);
							BenefitsPoller.this.benefits = benefits;
						}
					} else {
						try {
							// The error body is read here, on the callback thread; an IOException
							// while reading it is printed and the response is dropped.
							String errorBody = response.errorBody().string();
							log.error("Could not get user benefits: {}", errorBody);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			
			@Override
			public void onFailure(Call<BenefitsResponse> call, Throwable t) {
				log.error("Could not get user benefits.", t);
			}
		});
	}

	// @formatter:off
	private boolean isSameSession(String sessionId) {
		// A null id on both sides counts as the same session, so polls started while logged out
		// still apply while the user stays logged out.
		return sessionId != null ? sessionId.equals(listener.getSessionId()) : listener.getSessionId() == null;
	}
	
	private UserBenefits toUserBenefits(BenefitsResponse body) {
		// A response without a benefits array becomes an empty set, which yields UserBenefits with
		// every flag false.
		Collection<String> benefits = body.benefits != null ? Arrays.asList(body.benefits) : Collections.<String>emptySet();
		return new UserBenefits(benefits);
	}
	
	public interface SessionListener {
		public String getSessionId();
		public void onBenefitsChanged(UserBenefits newBenefits);
	}
}
