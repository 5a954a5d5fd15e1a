/*
 * Polls a chat-feed HTTP endpoint for one channel on a background thread and hands parsed results
 * to a Listener. connect starts the thread, which first requests the channel's default slice and
 * then asks for timeslices starting at the end of the last reported range. Each response's payload
 * is walked entry by entry: messages are gathered into a map and delivered in one call, ignore
 * events go straight to the listener, and host entries redirect later requests. disconnect only
 * raises a flag, so polling stops at the next loop check and connected is cleared when the thread
 * exits.
 */
package tv.velbedex.android.socialstream;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.android.socialstream.data.Message;
import tv.velbedex.android.socialstream.data.PayloadType;
import tv.velbedex.android.socialstream.data.User;
import tv.velbedex.velbedex.BuildConfig;

public class SocialStreamClient {
	static final Logger logger = LoggerFactory.getLogger(SocialStreamClient.class);
	private static final String defaultHost = BuildConfig.server("http://chat-feed.example").replaceFirst(".*://", "");

	/**
	 * Swapped from any thread through setListener and read by the polling thread; it is never set
	 * to null.
	 */
	volatile Listener listener = new NoOpListener();
	volatile boolean disconnect = false;
	/**
	 * True while a polling thread is alive, so a second connect does not start another thread.
	 */
	volatile boolean connected = false;
	final Gson parser;
	final long channelId;
	/**
	 * Replaced by host payload entries; the new host takes effect from the next request.
	 */
	String targetHost = defaultHost;
	/**
	 * Wall-clock seconds at the start of the latest request, used to size the pause before the
	 * next one.
	 */
	volatile long start;
	boolean first = true;
	/**
	 * -1 until the first response is parsed; while it is -1 the default endpoint is requested.
	 */
	long refreshInterval = -1;
	/**
	 * Two values from the response's range array; range[1] is the start of the next timeslice
	 * request.
	 */
	long[] range = new long[2];

	public SocialStreamClient(long channelId) {
		this(channelId, new NoOpListener());
	}

	public SocialStreamClient(long channelId, Listener listener) {
		this.listener = listener;
		this.channelId = channelId;
		// URLs are read from strings, with an empty string giving null and a malformed one raising
		// JsonParseException. Dates are read from second counts.
		parser = new GsonBuilder()
				.registerTypeAdapter(URL.class, new JsonDeserializer<URL>() {
					@Override
					public URL deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
						String urlString = json.getAsString();
						if (urlString != null && urlString.length() > 0) {
							try {
								return new URL(urlString);
							} catch (MalformedURLException e) {
								throw new JsonParseException(e);
							}
						}
						return null;
					}
				})
				.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
					@Override
					public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
						// timestamps arrive in seconds
						long value = json.getAsJsonPrimitive().getAsLong();
						return new Date(value * 1000);
					}
				})
				.create();
	}

	/**
	 * A null listener is replaced by a no-op one, so the polling thread never needs a null check.
	 */
	public void setListener(@Nullable Listener listener) {
		if (listener != null) {
			this.listener = listener;
		} else {
			this.listener = new NoOpListener();
		}
	}

	public void connect() {
		// Cleared before the connected check, so calling connect while an old thread is still
		// running keeps that thread polling instead of starting another.
		disconnect = false;
		if (!connected) {
			connected = true;
			new Thread(String.format("social-stream-client-%d", channelId)) {
				@Override
				public void run() {
					while (!disconnect) {
						URL requestUrl;

						try {
							// After the first request, e.g. channel 7, range[1] = 1000 and
							// interval 5 give /socialstream/get.json/7/timeslice/1000/5.
							if (refreshInterval != -1 && !first) {
								requestUrl = new URL(String.format(
										"http://%s/socialstream/get.json/%d/timeslice/%d/%d",
										targetHost,
										channelId, range[1], refreshInterval));
							} else {
								first = false;
								requestUrl = new URL(String.format("http://%s/socialstream/get.json/%d/default", targetHost, channelId));
							}
							start = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
							InputStreamReader reader = new InputStreamReader(requestUrl.openConnection().getInputStream());
							JsonObject rootObject;
							try {
								rootObject = new JsonParser().parse(reader).getAsJsonObject();
							} finally {
								reader.close();
							}

							// A response missing refreshInterval, range or payload throws a
							// RuntimeException, which ends the loop below.
							refreshInterval = rootObject.get("refreshInterval").getAsLong();

							JsonArray jsonRange = rootObject.getAsJsonArray("range");
							range[0] = jsonRange.get(0).getAsLong();
							range[1] = jsonRange.get(1).getAsLong();

							JsonArray payload = rootObject.getAsJsonArray("payload");
							Map<String, Message> messageMap = new HashMap<String, Message>();

							// Walks from the last entry to the first. An ignMsg can only drop a
							// message already collected, one later in the array, and with
							// duplicate uids the earlier entry overwrites the later one.
							for (int i = payload.size() - 1; i >= 0; i--) {
								JsonObject jsonMessage = payload.get(i).getAsJsonObject();
								// entries without a type are plain messages
								if (!jsonMessage.has("type")) {
									jsonMessage.add("type", new JsonPrimitive(PayloadType.msg.name()));
								}
								// A type string outside PayloadType makes valueOf throw
								// IllegalArgumentException, ending the loop.
								switch (PayloadType.valueOf(jsonMessage.get("type").getAsString())) {
									case ignUser:
										User ignoredUser = parser.fromJson(jsonMessage, User.class);
										listener.onIgnoreUser(ignoredUser);
										break;
									case unIgnUser:
										User unIgnoredUser = parser.fromJson(jsonMessage, User.class);
										listener.onUnIgnoreUser(unIgnoredUser);
										break;
									case ignMsg:
										String uid = jsonMessage.get("uid").getAsString();
										if (messageMap.containsKey(uid)) {
											messageMap.remove(uid);
										}
										// The listener hears of the ignored uid whether or not it
										// was in this batch.
										listener.onIgnoreMessage(uid);
										break;
									case msg:
										Message message = parser.fromJson(jsonMessage, Message.class);
										messageMap.put(message.uid, message);
										break;
									case host:
										targetHost = jsonMessage.get("host").getAsString();
										break;
									default:
										throw new RuntimeException("unknown type");
								}
							}

							// Empty batches are not reported, and the listener receives its own
							// copy of the map.
							if (messageMap.size() > 0) {
								listener.onMessages(new HashMap<String, Message>(messageMap));
								messageMap.clear();
							}

							// seconds to wait before the next request, never more than the refresh interval
							long sleepSeconds = Math.min((10 - Math.max(start - range[1], 0)) + 1, refreshInterval);
							if (!disconnect && sleepSeconds > 0) {
								try {
									Thread.sleep(TimeUnit.SECONDS.toMillis(sleepSeconds));
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						} catch (IOException e) {
							e.printStackTrace();
							try {
								Thread.sleep(TimeUnit.SECONDS.toMillis(refreshInterval > 0 ? refreshInterval : 10));
							} catch (InterruptedException ie) {
								ie.printStackTrace();
							}
						} catch (RuntimeException e) {
							e.printStackTrace();
							break;
						}
					}
					// Cleared on exit so a later connect can start a fresh thread.
					connected = false;
				}
			}.start();
		}
	}

	/**
	 * Does not interrupt the thread; a request or sleep in progress finishes first.
	 */
	public void disconnect() {
		disconnect = true;
	}


	/**
	 * Callbacks run on the polling thread, in payload order from last entry to first, with
	 * onMessages after all other events of a response.
	 */
	public interface Listener {

		// a message was ignored
		void onIgnoreMessage(String uid);

		// new messages, keyed by their uid
		void onMessages(Map<String, Message> payload);

		// a user was ignored
		void onIgnoreUser(User user);

		// a user was unignored
		void onUnIgnoreUser(User user);
	}

	/**
	 * Default listener so events can be dropped without null checks.
	 */
	static class NoOpListener implements Listener {

		@Override
		public void onIgnoreMessage(String uid) {
		}


		@Override
		public void onMessages(Map<String, Message> payload) {
		}

		@Override
		public void onUnIgnoreUser(User user) {
		}

		@Override
		public void onIgnoreUser(User user) {
		}
	}
}
