/*
 * Keeps one chat session's state: server and room come from a subscribed settings property, and
 * user name, display name and session id come from the login state, all stored in ChatDataInfo.
 * connect builds a ChatClient from that data once server and room are set. Client callbacks are
 * re-posted to a handler on the constructing thread's looper, where messages are appended and
 * listeners told. A newly added listener first gets the current connected state and the live
 * message list.
 */
package tv.velbedex.ve.chat;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import quince.Lists;
import quince.Strings;
import quince.property.Property;
import quince.property.Subscriber;

import tv.velbedex.ve.di.DI;
import tv.velbedex.ve.remoteservice.data.LoginState;
import tv.velbedex.ve.remoteservice.data.RemoteUser;

import velbedex.clients.chat.ChatClient;
import velbedex.clients.chat.ChatClientFactory;

public class ChatProducer implements LoginState.LoginStateListener, velbedex.clients.chat.ChatListener {
	public interface ChatListener {
		void onChatConnected();
		void onChatDisconnected();
		void onChatMessage();
		void onChatMessageList(List<ChatMessage> messageList);
	}

	public static class ChatDataInfo {
		public String displayName;
		public String userName;
		public String sessionId = null;
		public String server = null;
		public String room = null;

		/**
		 * Only server and room are checked; login fields may be null and are passed to the client
		 * as they are.
		 */
		public boolean isValid() {
			return !Strings.isNullOrEmpty(server) && !Strings.isNullOrEmpty(room);
		}

		@Override
		public String toString() {
			return "ChatDataInfo{" +
					"displayName='" + displayName + '\'' +
					", userName='" + userName + '\'' +
					", sessionId='" + sessionId + '\'' +
					", server='" + server + '\'' +
					", room='" + room + '\'' +
					'}';
		}
	}

	class ChatSettingsSubscriber implements Subscriber<ChatSettings> {
		private ChatSettingsSubscriber() {
		}

		@Override
		public void onPropertyChanged(ChatSettings value) {
			if (value.enabled) {
				chatDataInfo.server = value.serverName;
				chatDataInfo.room = value.roomName;
			} else {
				chatDataInfo.server = null;
				chatDataInfo.room = null;
			}
		}
	}

	private final List<ChatListener> listeners = new ArrayList<>();
	private final List<ChatMessage> chatMessages = Lists.newArrayList();
	private final ChatDataInfo chatDataInfo = new ChatDataInfo();

	private volatile ChatClient client;
	private final Handler handler;
	/**
	 * Set by the client callbacks and reset by disconnect; addListener reads it to replay the
	 * state.
	 */
	private boolean chatConnected = false;

	public ChatProducer(Property<ChatSettings> chatSettingsProperty) {
		chatSettingsProperty.subscribe(new ChatSettingsSubscriber());
		// Callbacks are delivered on the looper of the thread that creates the producer.
		handler = new Handler(Looper.myLooper());
		DI.getComponent().loginState().addListener(this);
	}

	public void addListener(ChatListener listener) {
		// ArrayList allows duplicates, so a listener added twice gets each callback twice.
		listeners.add(listener);
		if (chatConnected) {
			listener.onChatConnected();
		}
		// The live list goes out, not a copy.
		listener.onChatMessageList(chatMessages);
	}

	public void removeListener(ChatListener listener) {
		listeners.remove(listener);
	}

	public synchronized boolean connect() {
		// The client check stops a second connect from making another client; the result says
		// whether a new connection was started.
		boolean shouldConnect = chatDataInfo.isValid() && client == null;
		if (shouldConnect) {
			ChatClientFactory factory = new ChatClientFactory(chatDataInfo.server, chatDataInfo.room);
			factory.setListener(this);
			factory.setAuthData(chatDataInfo.userName, chatDataInfo.sessionId);
			factory.setDisplayName(chatDataInfo.displayName);
			client = factory.create();
			client.connect();
		}
		return shouldConnect;
	}

	@Override
	public void onLoginStateChanged(boolean loggedIn, RemoteUser loggedUser) {
		// Only the stored data changes; an existing client keeps its old auth data until a new one
		// is created.
		if (loggedIn) {
			chatDataInfo.displayName = loggedUser.displayName;
			chatDataInfo.userName = loggedUser.userName;
			chatDataInfo.sessionId = loggedUser.sessionId;
		}
		else {
			chatDataInfo.displayName = null;
			chatDataInfo.userName = null;
			chatDataInfo.sessionId = null;
		}
	}

	public void disconnect() {
		// Does nothing with no client; otherwise detaches this listener, drops the client and
		// clears the messages and the connected flag.
		if (client != null) {
			client.setListener(null);
			client.disconnect();
			client = null;
			chatMessages.clear();
			chatConnected = false;
		}
	}

	@Override
	public void onConnected() {
		// The flag is set at once, but listeners hear of it later through the handler.
		chatConnected = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (ChatListener cl : listeners) {
					cl.onChatConnected();
				}
			}
		});
	}

	@Override
	public void onMessage(String sender, String message) {
		// The time is taken locally when the message arrives.
		final ChatMessage chatMessage = new ChatMessage(sender, message, new Date().getTime());
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The append runs on the handler's thread, the same thread that notifies
				// listeners.
				chatMessages.add(chatMessage);
				for (ChatListener cl : listeners) {
					cl.onChatMessage();
				}
			}
		});
	}

	@Override public void onDirectMessage(String from, String message) {

	}

	@Override
	public void onDisconnected() {
		chatConnected = false;
		// Clearing the client lets a later connect create a new one; unlike disconnect, the
		// messages are kept.
		client = null;
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (ChatListener cl : listeners) {
					cl.onChatDisconnected();
				}
			}
		});
	}

	@Override public void onError(String error) {
	}

	@Override public void onFatalError(Exception e) {

	}

	public void sendMessage(String message) {
		// Messages sent while there is no connected client are dropped without notice.
		if (client != null && client.isConnected()) {
			client.sendMessage(message);
		}
	}
}
