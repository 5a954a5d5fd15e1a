/*
 * Connects an Android chat screen to a chat server API, keeps the local message map and own-user
 * state, and forwards server events to UI listeners and an input controller. The constructor
 * builds an analytics logger and registers for device network changes. connect() lazily builds the
 * chat API, and the ChatListener callbacks then move connectionState between Disconnected,
 * Connecting and Connected. A network Connected event calls connect(), and a network Disconnected
 * event or a server drop marks the connection lost. Callers attach an input handler with
 * initialize(), add listeners, and end with destroy().
 */
package tv.velbedex.android.chat2;

import android.content.Context;
import android.os.SystemClock;
import android.util.LongSparseArray;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Strings;
import quince.Supplier;

import tv.velbedex.android.HandlerExecutor;
import tv.velbedex.android.chat2.analytics.Analytics;
import tv.velbedex.android.chat2.analytics.ChatLocation;
import tv.velbedex.android.chat2.analytics.ConnectionLost;
import tv.velbedex.android.chat2.analytics.DefaultParams;
import tv.velbedex.android.chat2.analytics.LoadingFinished;
import tv.velbedex.android.chat2.analytics.LoadingStarted;
import tv.velbedex.android.chat2.analytics.LoginType;
import tv.velbedex.android.chat2.analytics.MessageSent;
import tv.velbedex.android.chat2.analytics.NickDialogOriginExtension;
import tv.velbedex.android.chat2.analytics.NickExtension;
import tv.velbedex.android.chat2.analytics.ProductLine;
import tv.velbedex.android.chat2.analytics.Unauthorized;
import tv.velbedex.android.chat2.analytics.UserType;
import tv.velbedex.android.chat2.analytics.UserTypeExtension;
import tv.velbedex.android.chat2.api.client.Chat;
import tv.velbedex.android.chat2.api.client.ChatBuilder;
import tv.velbedex.android.chat2.api.client.ChatListener;
import tv.velbedex.android.chat2.api.message.Message;
import tv.velbedex.android.chat2.api.message.MessageList;
import tv.velbedex.android.chat2.api.message.User;
import tv.velbedex.android.chat2.api.message.UserInfo;
import tv.velbedex.android.chat2.api.message.UserList;
import tv.velbedex.android.chat2.api.message.UserNickChange;
import tv.velbedex.centrallog.CentralLoggerBuilder;
import tv.velbedex.centrallog.CentralLoggerImpl;
import tv.velbedex.centrallog.DeviceProperties;
import tv.velbedex.centrallog.LocaleProperty;
import tv.velbedex.centrallog.NetworkStateProperty;
import tv.velbedex.centrallog.OsProperties;
import tv.velbedex.centrallog.ScreenProperties;
import tv.velbedex.centrallog.extension.ProductExtension;
import tv.velbedex.centrallog.featureswitch.FeatureSwitchTag;

/**
 * Serves as both the network-state listener and the chat API's listener; the chat API is built
 * with a main-looper executor.
 */
public class ChatClient implements NetworkStateChecker.NetworkStateChangeListener, ChatListener {
	private static final Logger logger=  LoggerFactory.getLogger(ChatClient.class);
	private static final String CENTRAL_LOG_URL = "https://android-log.example/eventtracking.android.chat/";
	private final List<ChatClientListener> listeners = new ArrayList<>();
	/**
	 * Created lazily in connect() and never set back to null, so later connects reuse the same
	 * instance.
	 */
	private volatile Chat chatAPI;
	/**
	 * Keyed by server message id. The same instance is handed to every listener in addListener, so
	 * listeners see later puts, removes and clears rather than a copy.
	 */
	private final LongSparseArray<ChatMessage> chatMessages = new LongSparseArray<>();
	/**
	 * Null until onUserInfo arrives; the analytics suppliers read it each time they are evaluated.
	 */
	private UserInfo myUserInfo;
	/**
	 * Lets connectionLost() notify the input controller only on the first loss; onConnected resets
	 * it.
	 */
	private boolean connectionLost = false;
	private ConnectionState connectionState = ConnectionState.Disconnected;
	private long userCount = 0;
	private long guestCount = 0;
	private final ChatClientConfig chatClientConfig;
	private final Context context;
	private final ChatInputUIController inputController;
	private NetworkStateChecker networkStateChecker;
	final Analytics analytics;
	/**
	 * Uptime in milliseconds when the chat API was first built; 0 means no load time is pending.
	 */
	private long loadingStart;
	private static final String PRODUCT = "Chat";

	/**
	 * chatClientConfig is assigned before createAnalytics runs because that method reads it.
	 * Registering with the network checker means a network Connected event can call connect()
	 * before any caller does.
	 */
	public ChatClient(Context context, ChatClientConfig chatClientConfig, boolean debug) {
		this.chatClientConfig = chatClientConfig;
		this.context = context;
		analytics = createAnalytics(context, debug);
		inputController = new ChatInputUIController(context, this.chatClientConfig.channelId);
		networkStateChecker = new NetworkStateChecker();
		networkStateChecker.init(context);
		networkStateChecker.addListener(this);
	}

	/**
	 * disconnect() only acts in the Connected state, so a still-Connecting API is closed here
	 * first; between the two steps, either state ends Disconnected.
	 */
	public void destroy() {
		inputController.stop();
		networkStateChecker.removeListener(this);
		networkStateChecker.destroy(context);
		if (chatAPI != null && connectionState.equals(ConnectionState.Connecting)) {
			chatAPI.disconnect();
			connectionState = ConnectionState.Disconnected;
		}
		disconnect();
	}

	public void initialize(ChatInputUIController.ChatInputHanlder handler) {
		inputController.setInputHandler(handler);
	}

	/**
	 * Swaps in a dummy handler so that later controller events no longer reach the old handler.
	 */
	public void uninitialize() {
		inputController.setInputHandler(new DummyInputHandler());
		inputController.stop();
	}

	/**
	 * The user-type and nick extensions take suppliers, so each event carries the user state
	 * current at that moment rather than the state at construction.
	 */
	private Analytics createAnalytics(Context context, boolean debug) {
		DefaultParams params = new DefaultParams(chatClientConfig.loginType, chatClientConfig.channelId, chatClientConfig.chatLocation);

		CentralLoggerImpl impl = new CentralLoggerBuilder(FeatureSwitchTag.ChatAnalytics, chatClientConfig.sessionId, chatClientConfig.rpin, debug)
				.url(CENTRAL_LOG_URL)
				.addComponent(params)
				.addComponent(new DeviceProperties())
				.addComponent(new ScreenProperties(context))
				.addComponent(new LocaleProperty())
				.addComponent(new OsProperties())
				.addComponent(new ProductExtension(PRODUCT, chatClientConfig.productLine.toString(), "0.0.57"))
				.addComponent(new NetworkStateProperty(new tv.velbedex.centrallog.network.NetworkStateChecker(context)))
				.addComponent(new UserTypeExtension(userTypeSupplier()))
				.addComponent(new NickExtension(nickSupplier()))
				.addComponent(new NickDialogOriginExtension())
				.build();
		return new Analytics(impl);
	}

	/**
	 * Yields null until the server has sent this client's user info.
	 */
	private Supplier<String> nickSupplier() {
		return new Supplier<String>() {
			@Override
			public String get() {
				return myUserInfo != null ? myUserInfo.getNick() : null;
			}
		};
	}

	/**
	 * Moderator is checked first, so a guest flagged as moderator reports Moderator; a
	 * non-moderator guest reports AnonymousViewer, and no user info reports Unspecified.
	 */
	private Supplier<UserType> userTypeSupplier() {
		return new Supplier<UserType>() {
			@Override
			@SuppressWarnings("ConstantConditions")
			public UserType get() {
				UserType result = UserType.Unspecified;
				if (myUserInfo != null) {
					if (myUserInfo.isModerator()) {
						result = UserType.Moderator;
					} else if (!myUserInfo.isGuest()) {
						result = UserType.LoggedInViewer;
					} else {
						result = UserType.AnonymousViewer;
					}
				}
				return result;
			}
		};
	}

	/**
	 * A late listener is told at once if the chat is already connected, and it always receives the
	 * shared message map.
	 */
	public void addListener(ChatClientListener listener) {
		listeners.add(listener);
		if (connectionState.equals(ConnectionState.Connected)) {
			listener.onChatConnected();
		}
		listener.onMessageListCreated(chatMessages);
	}

	public void removeListener(ChatClientListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Synchronized, and it acts only from Disconnected with a valid config. Load timing starts
	 * only when the API is first built, so a reconnect on the existing instance emits neither
	 * LoadingStarted nor LoadingFinished.
	 */
	synchronized public void connect() {
		Integer.valueOf(hashCode());
		if (connectionState.equals(ConnectionState.Disconnected) && chatClientConfig.isValid()) {
			if (chatAPI == null) {
				loadingStart = SystemClock.uptimeMillis();
				analytics.enqueue(new LoadingStarted());
				HandlerExecutor mainThreadExecutor = HandlerExecutor.forMainLooper();
				chatAPI = new ChatBuilder(chatClientConfig.hashlockObject, chatClientConfig.serverProviderUrl, chatClientConfig.room, this, mainThreadExecutor).build();
			}
			connectionState = ConnectionState.Connecting;
			chatAPI.connect();
		}
	}


	/**
	 * Does nothing while Connecting or Disconnected. Clearing the map here empties what every
	 * listener holds.
	 */
	public void disconnect() {
		if (chatAPI != null && connectionState.equals(ConnectionState.Connected)) {
			chatAPI.disconnect();
			chatMessages.clear();
			connectionState = ConnectionState.Disconnected;
		}
	}

	public boolean isConnected() {
		return connectionState.equals(ConnectionState.Connected);
	}

	@Override
	public void onConnected() {

		// Example: loadingStart 1000 and a connection at 3500 send LoadingFinished(2500);
		// resetting to 0 keeps later reconnects from reporting again.
		if (loadingStart != 0) {
			long took = SystemClock.uptimeMillis() - loadingStart;
			loadingStart = 0;
			analytics.enqueue(new LoadingFinished(took));
		}
		connectionState = ConnectionState.Connected;
		connectionLost = false;
		for (ChatClientListener listener : listeners) {
			listener.onChatConnected();
		}
	}

	/**
	 * The answer depends on the device's current network state. Setting Disconnected on refusal
	 * lets a later network Connected event pass connect()'s state check.
	 */
	@Override
	public boolean requestPermissionToReconnect() {
		boolean reconnect;
		if (NetworkStateChecker.getCurrentState(context).equals(NetworkStateChecker.State.Connected)) {
			connectionState = ConnectionState.Connecting;
			reconnect = true;
		} else {
			connectionState = ConnectionState.Disconnected;
			reconnect = false;
		}
		return reconnect;
	}

	@Override
	public void onStatePauseMode(boolean isPauseModeActive) {
		inputController.onPauseModeChanged(isPauseModeActive);
	}

	@Override
	public void onStateSlowMode(boolean isSlowModeActive, long slowModeRateMs) {
		inputController.onSlowModeChanged(isSlowModeActive,slowModeRateMs);
	}

	@Override
	public void onDisconnected(boolean clean) {
		// Only an unclean drop is reported as ConnectionLost, but both kinds mark the connection
		// lost.
		if (!clean) {
			analytics.enqueue(new ConnectionLost());
		}
		connectionState = ConnectionState.Disconnected;
		connectionLost();
	}

	@Override
	public void onUserListChange(UserList userList) {
	}

	@Override
	public void onMessages(MessageList messages) {
		// Walks from the last index to the first. Because addMessage keeps the first entry stored
		// per id, the highest-indexed duplicate wins. Listeners are told the full batch size,
		// duplicates included.
		for (int i = messages.size() - 1; i >= 0; i--) {
			Message message = messages.get(i);
			addMessage(message);
		}
		for (ChatClientListener listener : listeners) {
			listener.onChatMessage(messages.size());
		}
	}

	@Override
	public void onMessage(Message message) {
		addMessage(message);
		for (ChatClientListener listener : listeners) {
			listener.onChatMessage(1);
		}
	}

	/**
	 * The ChatMessage is built even when its id is already present; in that case the existing
	 * entry stays and the new one is dropped.
	 */
	private void addMessage(Message message) {
		ChatMessage chatMessage = new ChatMessage(message.getUser().getNick(), message.getText(), message.getDate(), message.getUser().isModerator());
		if (chatMessages.get(message.getId()) == null) {
			chatMessages.put(message.getId(), chatMessage);
		}
	}

	@Override
	public void onMessageDelete(long messageId) {
		// Removing an id that is absent leaves the map unchanged, and listeners are still
		// notified.
		chatMessages.remove(messageId);
		for (ChatClientListener listener : listeners) {
			listener.onChatMessageDeleted(messageId);
		}
	}

	@Override
	public void onMessagesClear() {
		chatMessages.clear();
		for (ChatClientListener listener : listeners) {
			listener.onChatMessagesCleared();
		}
	}

	@Override
	public void onUserConnected(User user) {
		// When the server reports this client's own user, the UserInfo is rebuilt with the new
		// nick and the old flags, which also ends any pending nick change.
		if (myUserInfo != null && user.getUserId().equals(myUserInfo.getUserId())) {
			myUserInfo = new UserInfo(myUserInfo.getUserId(), user.getNick(), myUserInfo.isGuest(), myUserInfo.isSecure(), myUserInfo.isModerator());
			inputController.onNickChangeInProgress(false);
		}
		for (ChatClientListener listener : listeners) {
			listener.onUserConnect(user.getUserId(), user.getNick());
		}
	}

	@Override
	public void onUserDisconnected(User user) {

		for (ChatClientListener listener : listeners) {
			listener.onUserDisConnect(user.getUserId(), user.getNick());
		}
	}

	@Override
	public void onUserCountChange(long userCount, long guestCount) {
		this.userCount = userCount;
		this.guestCount = guestCount;
		for (ChatClientListener listener : listeners) {
			listener.updateUserCount(userCount);
		}
	}

	@Override
	public void onUserNickChange(UserNickChange userNickChange) {
		// A nick change for this client's own id ends the pending state set by setDisplayName.
		if (myUserInfo != null && userNickChange.getUserId().equals(myUserInfo.getUserId())) {
			myUserInfo = new UserInfo(myUserInfo.getUserId(), userNickChange.getNick(), myUserInfo.isGuest(), myUserInfo.isSecure(), myUserInfo.isModerator());
			inputController.onNickChangeInProgress(false);
		}
		for (ChatClientListener listener : listeners) {
			listener.onChangeNick(userNickChange.getUserId(), userNickChange.getNick());
		}
	}

	@Override
	public void onUserInfo(UserInfo userInfo) {
		// Replaces the whole own-user state; the input controller is updated after the listeners.
		myUserInfo = userInfo;
		for (ChatClientListener listener : listeners) {
			listener.onUserInfo(userInfo.getUserId(), userInfo.getNick(), userInfo.isGuest(), userInfo.isSecure(), userInfo.isModerator());
		}
		inputController.userInfoReceived(myUserInfo);
	}

	@Override
	public void onUserBanned(User user) {
		// Without own user info, any ban event is treated as this client's ban.
		if (myUserInfo != null ) {
			if(user.getUserId().equals(myUserInfo.getUserId())) {
				onMessagesClear();
				inputController.setUserBanned();
				disconnect();
			}
		}
		else {
			onMessagesClear();
			inputController.setUserBanned();
			disconnect();
		}
	}

	@Override
	public void onUserChangeActionUnkown(User user, long actionId, long status) {
	}

	@Override
	public void onError(ErrorType errorType, @Nullable  Exception e) {
		// Unauthorized disconnects, which takes effect only when Connected. NickAlreadyInUse
		// clears the pending nick change and notifies listeners. Slow and pause mode errors are
		// only logged.
		switch (errorType) {
			case Unauthorized:
				analytics.enqueue(new Unauthorized());
				disconnect();
				break;
			case NickAlreadyInUse:
				inputController.onNickChangeInProgress(false);
				for (ChatClientListener listener : listeners) {
					listener.onChangeNickFailed();
				}
				break;
            case SlowModeActive:
                logger.error("SlowMode is Active, message send failed");
                break;
            case PauseModeActive:
                logger.error("PauseMode is Active, message send failed");
                break;
            default:
                break;
		}
	}

	public void sendMessage(String message) {
		// The analytics event is enqueued even when no chat API exists yet and nothing is sent.
		analytics.enqueue(new MessageSent());
		if ( chatAPI != null )
		{
			chatAPI.sendMessage(message);
			inputController.messageSent();
		}
	}

	/**
	 * Marks a nick change as pending. It is cleared by a nick change or connect event for the own
	 * id, or by a NickAlreadyInUse error.
	 */
	public void setDisplayName(String displayName) {
		if ( chatAPI != null ) {
			chatAPI.requestChangeNick(displayName);
			inputController.onNickChangeInProgress(true);
		}
	}

	public UserInfo getMyUserInfo() {
		return myUserInfo;
	}

	public long getGuestCount() {
		return guestCount;
	}

	public long getUserCount() {
		return userCount;
	}

	@Override
	public void onNetworkStateChanged(NetworkStateChecker.State state, boolean isWifi, NetworkStateChecker.Type type) {
		Object[] logArgs = {state, isWifi, type};
		// Connected calls connect(), which does nothing unless Disconnected with a valid config.
		// Disconnected only flags the loss and leaves connectionState unchanged.
		switch (state) {
			case Connected:
				connect();
				break;
			case Disconnected:
				connectionLost();
				break;
			default:
				break;
		}
	}

	/**
	 * The input controller is told only on the transition from not lost to lost; repeated calls
	 * just keep the flag set.
	 */
	private void connectionLost()
	{
		if ( connectionLost == false)
		{
			inputController.setConnectionLost();
		}
		connectionLost = true;
	}

	public boolean isConnectionLost()
	{
		return connectionLost;
	}

	/**
	 * Connecting is set by connect() and by an allowed reconnect; Connected is set only by
	 * onConnected.
	 */
	public enum ConnectionState {
		Disconnected,
		Connecting,
		Connected
	}

	public interface ChatClientListener {

		void onChatMessage(int newMessages);

		void onChatMessagesCleared();

		void onChatMessageDeleted(long messageId);

		void updateUserCount(long userCount);

		void onChatConnected();

		void onChangeNick(String userId,String nick);

		void onChangeNickFailed();

		void onUserDisConnect(String userId,String userName);

		void onUserConnect(String userId,String userNick);

		void onMessageListCreated(LongSparseArray<ChatMessage> chatMessages);

		void onUserInfo(String userId, String nick, boolean isGuest, boolean isSecure, boolean isModerator);
	}

	/**
	 * Product line, URL and channel id are fixed at construction; the other fields are set through
	 * chained setters before connect().
	 */
	public static class ChatClientConfig {
		public final ProductLine productLine;
		public final String serverProviderUrl;
		public final long channelId;
		public String room;
		public LoginType loginType;
		public String hashlockObject;
		public String sessionId;
		public String rpin;
		public ChatLocation chatLocation;

		public ChatClientConfig(ProductLine productLine, String serverProviderUrl, long channelId) {
			this.productLine = productLine;
			this.serverProviderUrl = serverProviderUrl;
			this.channelId = channelId;
		}

		public ChatClientConfig setRoom(String room) {
			this.room = room;
			return this;
		}

		public ChatClientConfig setLoginType(LoginType loginType) {
			this.loginType = loginType;
			return this;
		}

		public ChatClientConfig setHashlockObject(String hashlockObject) {
			this.hashlockObject = hashlockObject;
			return this;
		}

		public ChatClientConfig setSessionId(String sessionId) {
			this.sessionId = sessionId;
			return this;
		}

		public ChatClientConfig setRpin(String rpin) {
			this.rpin = rpin;
			return this;
		}

		public ChatClientConfig setChatLocation(ChatLocation chatLocation) {
			this.chatLocation = chatLocation;
			return this;
		}

		public boolean isValid()
		{
			// sessionId, rpin, loginType and chatLocation are not checked here, although analytics
			// reads them.
			return !Strings.isNullOrEmpty(serverProviderUrl) && !Strings.isNullOrEmpty(room) && !Strings.isNullOrEmpty(hashlockObject);
		}

		/**
		 * Leaves out sessionId and chatLocation.
		 */
		@Override
		public String toString() {
			return "ChatClientConfig{" +
					"productLine=" + productLine +
					", serverProviderUrl='" + serverProviderUrl + '\'' +
					", channelId=" + channelId +
					", room='" + room + '\'' +
					", loginType=" + loginType +
					", hashlockObject='" + hashlockObject + '\'' +
					", rpin='" + rpin + '\'' +
					'}';
		}


	}
}
