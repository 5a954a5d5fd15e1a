/*
 * Shows a live chat as a list that merges two sources: messages pushed by a ChatClient through the
 * ChatListener callbacks, and a social-stream JSON feed fetched over HTTP. Both sources become
 * ChatItem objects appended to one static list on the static handler's thread, trimmed to
 * MAX_CHAT_SIZE, and a handler message then snapshots the size and refreshes the adapter. initChat
 * must run first, because it creates mEventHandler, which onMessage and parse use. startChat then
 * connects the client, fetches the default feed and schedules timeslice polling; stopChat cancels
 * the polling and empties the list. The items, adapter, channel id and polling times are static,
 * so every Chat instance shares them.
 */
package tv.velbedex.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;

import javax.inject.Inject;

import tv.velbedex.library.player.impl.IChatListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Preconditions;
import quince.Strings;

import tv.velbedex.android.VelbedexActivity;
import tv.velbedex.library.player.impl.util.NativeLibs;
import tv.velbedex.loginmodule.VelbedexSession;
import tv.velbedex.velbedex.BuildConfig;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.R;
import tv.velbedex.velbedex.chat.SocialStreamPollThread;
import tv.velbedex.velbedex.helper.StringOperations;
import tv.velbedex.utils.image.ImageRequester;
import tv.velbedex.view.FriendlyTimeAutoUpdateTextView;

import velbedex.clients.chat.ChatClient;
import velbedex.clients.chat.ChatClientFactory;
import velbedex.clients.chat.ChatListener;

public class Chat extends ListView implements IChatListener, ChatListener
{
	private static final Logger logger = LoggerFactory.getLogger(Chat.class);

	static {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			NativeLibs.loadApi23libs();
		} else {
			NativeLibs.load();
		}
	}

	/**
	 * Used in seconds when the feed reports a refreshInterval of zero or less.
	 */
	private static final int DEFAULT_REFRESH_INTERVAL = 10;
	/**
	 * Feed entries whose time is this many seconds or more before lastGettingTime are not shown.
	 */
	private static final long RESTARTTIMELIMITONCHAT = 1800L; // 30 min in seconds
	private static Thread chatFirstInit;
	static volatile boolean chatIsStarted;
	static volatile boolean chatIsPaused;
	public static boolean showChat;
	public static boolean hasText;
	String username;
	String displayname;
	String sessionId;
	static ArrayList<ChatItem> items;
	static OrderAdapter chatItemsAdapter;
	static Timer chatUpdateThread;
	/**
	 * Flips on every item dropped from the front of the list, so it holds the parity of the drop
	 * count. For example, three drops starting from false leave it true.
	 */
	static boolean droppedItemIsEven;
	static String SOCIALSTREAM_URL_GET = BuildConfig.server("https://chat-feed.example") + "/socialstream/get.json/";
	static Hashtable<String, Bitmap> images = new Hashtable<String, Bitmap>();
	private static int MAX_CHAT_SIZE = 100;
	protected static volatile String ircRoom = "";
	protected static volatile String ircServer = "";
	/**
	 * A value of -1 in these three fields means not known yet; startChat uses them to pick between
	 * a first fetch and a resume fetch.
	 */
	private static int refreshInterval = -1;
	private static volatile long channelId = -1;
	private static long lastGettingTime = -1;
	/**
	 * The row count the adapter reports. It is updated only by the handler and only while the chat
	 * is not paused, so the ListView sees the size from the last refresh.
	 */
	volatile static int itemsCount = -1;
	private TextView emptyChatInfo;

	//message handlers
	private static Handler handler = new Handler()
	{
		public final void handleMessage(Message msg)
		{
			hasText = true;
			if (!chatIsPaused)
			{
				itemsCount = items.size();
				chatItemsAdapter.notifyDataSetChanged();
			}
		}
	};
	private EventHandler mEventHandler;

	class EventHandler extends Handler
	{
		private static final int MESSAGE_ITEM_ADDED = 1;
		private static final int MESSAGE_ITEMS_ADDED = 2;
		private static final int MESSAGE_INIT_CHAT = 3;

		public EventHandler(Looper looper)
		{
			super(looper);
		}

		/**
		 * Runs on the looper chosen in initChat.
		 */
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case MESSAGE_ITEM_ADDED:
					// onMessage packs the array as [message, nick], so index 1 is the sender name.
					String[] params = (String[]) msg.obj;
					Chat.addIRCChat(params[1], params[0]);
					break;
				case MESSAGE_ITEMS_ADDED:
				// Both cases set the empty-list text. It invites the user to post only when IRC is
				// enabled.
				case MESSAGE_INIT_CHAT:
					if (emptyChatInfo != null)
					{
						if (ircEnabled)
						{
							emptyChatInfo.setText(R.string.no_messages_so_far_be_the_first_to_comment);
						}
						else
						{
							emptyChatInfo.setText(R.string.no_messages_so_far);
						}
					}
					break;
			}
		}
	}

	private boolean socialStreamEnabled;

	private boolean ircEnabled;

	private volatile boolean ircIsInited;
	private Handler mainHandler;
	private ImageRequester imageLoader;
	private String twitterPrefix = "";
	private String twitterSuffix = "";
	/**
	 * Maps an avatar URL to the row that waits for it. A later row with the same URL replaces the
	 * earlier one.
	 */
	private Hashtable<String, LinearLayout> viewsWaitingForImage = new Hashtable<String, LinearLayout>();
	private OnChatStatusListener chatStatusListener = new DummyChatStatusListener();
	@Inject
	ExecutorService executor;
	private int bitmapWidthHeight = 0;
	private ChatClient mIRCClient;

	public Chat(Context context)
	{
		super(context);
		initialize(context);
	}

	public Chat(Context context, AttributeSet atr)
	{
		super(context, atr);
		initialize(context);
	}

	public Chat(Context context, AttributeSet atr, int defStyle)
	{
		super(context, atr, defStyle);
		initialize(context);
	}

	/**
	 * Resets the static chat state on every construction, so all Chat views share one item list,
	 * one adapter and one polling state. The context must be a VelbedexActivity.
	 */
	private synchronized void initialize(Context context)
	{
		// Fills executor, which startChat needs.
		DI.getComponent().inject(this);

		VelbedexSession session = ((VelbedexActivity) context).getSession();
		username = session.getUsername();
		String displayName = session.getDisplayName();
		displayname = Strings.isNullOrEmpty(displayName) ? username : displayName;
		sessionId = session.getSessionId();

		// Records whether this view starts out visible.
		showChat = getVisibility() == View.VISIBLE;

		chatIsStarted = false;
		chatIsPaused = false;
		ircRoom = "";
		ircServer = "";

		//add default avatar
		Bitmap defaultAvatar = BitmapFactory.decodeResource(getResources(), R.drawable.ico_chatavatar_default);
		images.put("false", defaultAvatar);

		// The existing list object is kept so that an adapter built earlier still points at it.
		// Clearing it and then sending message 0 refreshes the count.
		if (items == null)
		{
			items = new ArrayList<ChatItem>(0);
		}
		else
		{
			items.clear();
			handler.sendEmptyMessage(0);
		}


		// The adapter is built only when this view has none yet; the static reference then points
		// to the newest one.
		if (getAdapter() == null)
		{
			chatItemsAdapter = new OrderAdapter(getContext(), R.layout.chat_item, items);
			setAdapter(chatItemsAdapter);
		}

		bitmapWidthHeight = getResources().getDimensionPixelSize(R.dimen.chat_avatar_size);

		mainHandler = new Handler(context.getMainLooper());
		// Loader results are used only for URLs that a row is waiting on. The image is scaled and
		// cached, and it is set on the main thread only if the row's tag still holds this URL,
		// because recycled rows may have moved on to another avatar.
		imageLoader = new ImageRequester(this)
		{
			@Override
			public void onImageLoaded(String url, Bitmap bmp)
			{
				LinearLayout layout = viewsWaitingForImage.get(url);
				if (layout != null)
				{
					bmp = scaleBitmap(bmp, bitmapWidthHeight, bitmapWidthHeight);
					images.put(url, bmp);

					if (layout.getTag().equals(url))
					{
						ImageView imageView = (ImageView) layout
								.findViewById(R.id.image_thumbnail);

					AvatarBitmapSetter setAvatarBitmapTask = new AvatarBitmapSetter(imageView, bmp);
					mainHandler.post(setAvatarBitmapTask);
					}
					viewsWaitingForImage.remove(url);
				}
			}
		};
	}

	/**
	 * Sets a bitmap on an ImageView when posted to the main thread's handler.
	 */
	static class AvatarBitmapSetter implements Runnable {

		private final ImageView imageView;
		private final Bitmap bitmap;

		public AvatarBitmapSetter(ImageView imageView, Bitmap bmp) {
			this.imageView = imageView;
			this.bitmap = bmp;
		}

		@Override
		public void run() {
			imageView.setImageBitmap(bitmap);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The empty-state text is looked up from the root view, so it must be in the same window
		// as this list.
		emptyChatInfo = (TextView) getRootView().findViewById(R.id.chat_is_empty_information);
		setEmptyView(emptyChatInfo);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Disconnects the client, cancels image requests and forgets waiting rows, so no late
		// result touches rows of a detached list.
		super.onDetachedFromWindow();

		emptyChatInfo = null;

		if (mIRCClient != null)
		{
			mIRCClient.disconnect();
		}

		imageLoader.removeAllRequests();

		viewsWaitingForImage.clear();
	}

	public static synchronized boolean chatStarted()
	{
		return chatIsStarted;
	}

	public void setOnChatStatusListener(OnChatStatusListener onChatStatusListener)
	{
		chatStatusListener = onChatStatusListener;
	}

	private void startIrc()
	{
		// Builds and connects the client off the calling thread. One random name stands in for
		// both an empty display name and an empty user name. The client reads the static server
		// and room, and this view gets its callbacks.
		Thread ircInit = new Thread("startIrc")
		{

			@Override
			public void run()
			{
				String anon = StringOperations.randomNameGenerator();
				String dn = displayname;
				if (Strings.isNullOrEmpty(dn))
				{
					dn = anon;
				}

				String ussername = username;
				if (Strings.isNullOrEmpty(ussername))
				{
					ussername = anon;
				}

				ChatClientFactory builder =
						new ChatClientFactory(ircServer, ircRoom);
				builder.setDisplayName(dn);
				builder.setAuthData(ussername, sessionId);
				builder.setListener(Chat.this);

				mIRCClient = builder.create();
				mIRCClient.connect();

			}

		};

		ircInit.start();
	}

	public void setTwitterSuffix(String suffix)
	{
		twitterSuffix = suffix;
	}

	public void setTwitterPrefix(String prefix)
	{
		twitterPrefix = prefix;
	}

	/**
	 * Starts the feed only; with no server or room, IRC stays off.
	 */
	public void initChat(Long channelId)
	{
		initChat(channelId.toString(), null, null);
	}

	public void initChat(String channelId, String ircServer, String ircRoom)
	{
		// Uses the caller's looper if it has one, otherwise the main looper. EventHandler messages
		// then run there.
		Looper looper = Looper.myLooper();
		if (looper != null)
		{
			mEventHandler = new EventHandler(looper);
		}
		else
		{
			looper = Looper.getMainLooper();
			if (looper != null)
			{
				mEventHandler = new EventHandler(looper);
			}
			else
			{
				mEventHandler = null;
			}
		}

		// IRC is enabled only when both server and room are given; otherwise earlier values are
		// kept.
		if (!Strings.isNullOrEmpty(ircServer) && !Strings.isNullOrEmpty(ircRoom)) {
			Chat.ircServer = ircServer;
			Chat.ircRoom = ircRoom;

			ircIsInited = true;
			ircEnabled = true;
		}

		mEventHandler.sendEmptyMessage(EventHandler.MESSAGE_INIT_CHAT);
		// May restart a running chat on the new channel.
		setChannelID(channelId);
	}


	/**
	 * True only when IRC was set up through initChat with a non-empty server and room.
	 */
	public boolean canSend() {
		return ircEnabled && ircIsInited && !Strings.isNullOrEmpty(ircServer) && !Strings.isNullOrEmpty(ircRoom);
	}

	public boolean canReceive() {
		return ircEnabled || socialStreamEnabled;
	}

	public void setSocialStreamEnabled(boolean socialStreamEnabled)
	{
		this.socialStreamEnabled = socialStreamEnabled;
	}

	/**
	 * The source is recycled whenever createScaledBitmap returns a new object, so callers must not
	 * use the argument afterwards. When the size already matches, the same object can come back
	 * and is kept.
	 */
	private Bitmap scaleBitmap(Bitmap bitmap, int widthInPixels, int heightInPixels)
	{
		Preconditions.checkNotNull(bitmap);

		Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, widthInPixels, heightInPixels, true);
		if (scaledBitmap != bitmap){
			bitmap.recycle();
		}
		return scaledBitmap;
	}

	private static void addChatItem(final ChatItem item)
	{
		// Shortened URLs are stripped on the calling thread; only the list change is posted.
		item.setMessage(StringOperations.removeShortenedURLAndText(item.getMessage()));

		// The list is only changed on the handler's thread, where the adapter reads it.
		handler.post(new Runnable()
		{
			public void run()
			{
				items.add(item);
				// For example, with 100 items a new one makes 101, so index 0 is removed once and
				// the parity flips.
				while (items.size() > MAX_CHAT_SIZE)
				{
					items.remove(0);
					droppedItemIsEven = !droppedItemIsEven;
				}

				handler.sendEmptyMessage(0);
			}
		});
	}



	/**
	 * Sends a refresh first, and rebuilds the IRC connection if initChat enabled it. A call while
	 * already started, or while paused, only clears the pause flag and returns, so no feed fetch
	 * or timer starts again.
	 */
	public synchronized void startChat()
	{
		handler.sendEmptyMessage(0);

		if (ircIsInited) {
			if (mIRCClient != null)
			{
				mIRCClient.disconnect();
			}
			startIrc();
		}

		if (!chatIsPaused && !chatIsStarted)
		{
			chatIsStarted = true;
		}
		else
		{
			chatIsPaused = false;
			return;
		}

		//we dont have chat object for this channel ID, so create one
		if ((getRefreshInterval() == -1 || getLastGettingTime() == -1) && getChannelId() != -1)
		{
			executor.execute(new Runnable()
			{
				public void run()
				{
					String output = getHttpStream(SOCIALSTREAM_URL_GET + getChannelId() + "/default");
					parse(output);
					if (getRefreshInterval() != -1)
					{
						//if it is got default values then start a new thread and
						//invoce SocialStreamAPI every REFRESHINTERVAL seconds to get timesliced chat data
						chatUpdateThread = new Timer();
						chatUpdateThread.schedule(new UpdateTimeTask(), getRefreshInterval() * 1000, getRefreshInterval() * 1000);
					}
				}
			});

		}
		//if the chat data is contained in the current chat object reload that data from the
		//location where it was stopped
		else if (getRefreshInterval() != -1 && getLastGettingTime() != -1 && getChannelId() != -1)
		{
			executor.execute(new Runnable()
			{
				public void run()
				{
					parse(getHttpStream(SOCIALSTREAM_URL_GET + getChannelId() + "/last/" + getLastGettingTime()));
				}

			});
		}

		chatIsPaused = false;
	}

	// called to stop the chat
	public synchronized void stopChat()
	{
		chatIsStarted = false;
		if (chatFirstInit != null)
		{
			chatFirstInit.interrupt();
			chatFirstInit = null;
		}
		if (chatUpdateThread != null)
		{
			chatUpdateThread.cancel();
			chatUpdateThread = null;
		}

		if (mIRCClient != null)
		{
			mIRCClient.disconnect();
			mIRCClient = null;
		}

		hasText = false;
		setRefreshInterval(-1);
		setLastGettingTime(-1);
		// delete collected chat data
		if (items != null)
		{
			items.clear();
			chatItemsAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Pausing hides the view and stops the chat; unpausing only clears the flag, and startChat
	 * must still be called.
	 */
	public void pauseChat(boolean pause)
	{
		chatIsPaused = pause;

		if (chatIsPaused)
			clearChat();
	}

	public void clearChat()
	{
		setVisibility(View.GONE);
		stopChat();
	}


	/**
	 * Ignores null or empty ids. Integer.parseInt throws NumberFormatException on text that is not
	 * a number.
	 */
	public void setChannelID(String chid)
	{
		if (!Strings.isNullOrEmpty(chid))
		{
			setChannelID(Integer.parseInt(chid));
		}
	}

	/**
	 * Ignored while paused or for ids of zero or less. A running chat is stopped and started again
	 * so the new channel is fetched from its defaults.
	 */
	public synchronized void setChannelID(int chid)
	{
		if (!chatIsPaused && chid > 0)
		{
			if (chatIsStarted)
			{
				stopChat();
				setChannelId(chid);
				startChat();
			}
			else
			{
				setChannelId(chid);
			}
		}
	}


	static void addIRCChat(String name, String message)
	{
		ChatItem ungroupedItem = new ChatItem();

		ungroupedItem.setName(name);
		ungroupedItem.setMessage(message);
		ungroupedItem.addNetwork(ChatNetworks.IRC);
		// The item is stamped with the current time in whole seconds.
		ungroupedItem.setTime(System.currentTimeMillis() / 1000);
		addChatItem(ungroupedItem);
	}

	// parses the json formatted string came from the SocialStream server
	void parse(String output)
	{

		// Only text that looks like a JSON object is parsed; the empty string that getHttpStream
		// returns on failure is skipped here.
		if (output.length() > 0 && output.startsWith("{") && output.endsWith("}"))
		{
			try
			{
				JSONObject result = new JSONObject(output);

				boolean isSuccess = result.getBoolean("success");
				if (isSuccess)
				{

					// range[1] and refreshInterval are taken only while their fields are still -1,
					// that is, on the first fetch after a stop.
					if (getLastGettingTime() == -1)
					{
						setLastGettingTime(result.getJSONArray("range").getLong(1));
					}

					if (getRefreshInterval() == -1)
					{
						setRefreshInterval(result.getInt("refreshInterval"));

						if (getRefreshInterval() <= 0) setRefreshInterval(DEFAULT_REFRESH_INTERVAL);
					}

					JSONArray payload = result.getJSONArray("payload");
					// Walks the payload from the highest index down and reads at most
					// MAX_CHAT_SIZE entries, so they are added in reverse order. For example, 150
					// entries give 149, capped to 99, so indexes 99 down to 0 are read.
					int payloadLenth = payload.length() - 1;
					payloadLenth = payloadLenth > MAX_CHAT_SIZE - 1 ? MAX_CHAT_SIZE - 1 : payloadLenth;
					boolean anyItemAdded = false;
					JSONObject chat = null;
					for (int i = payloadLenth; i >= 0 && i > payloadLenth - MAX_CHAT_SIZE; i--)
					{
						try
						{
							chat = payload.getJSONObject(i);
							if (SocialStreamPollThread.skipImportedMessage(chat))
							{
								continue;
							}

							JSONArray network = chat.getJSONArray("network");

							ChatItem groupedItem = new ChatItem();

							String tmpMessage = URLDecoder.decode(chat.getString("text"));
							// replace removes every occurrence of the prefix or suffix, not only
							// those at the ends.
							if (!Strings.isNullOrEmpty(twitterPrefix))
								tmpMessage = tmpMessage.replace(twitterPrefix, "");
							if (!Strings.isNullOrEmpty(twitterSuffix))
								tmpMessage = tmpMessage.replace(twitterSuffix, "");
							groupedItem.setMessage(tmpMessage);

							groupedItem.setTime(chat.getLong("createdAt"));
							groupedItem.setUID(chat.getLong("uid"));
							groupedItem.setImageLink(chat.getString("profilePictureUrl"));

							// For example, with lastGettingTime 10000 an entry at 9000 (1000
							// seconds old) is added, while one at 8000 (2000 seconds old) is
							// skipped.
							if (getLastGettingTime() - groupedItem.getTimeInSecs() < RESTARTTIMELIMITONCHAT)
							{
								// Every network entry adds its provider, and the display name
								// comes from the last entry.
								for (int j = 0; j < network.length(); j++)
								{
									if (j == network.length() - 1)
									{
										groupedItem.setName(((JSONObject) network.get(j)).getString("displayName"));
									}
									groupedItem.addNetwork(ChatNetworks.get(((JSONObject) network.get(j)).getString("provider")));
								}

								addChatItem(groupedItem);

								anyItemAdded = true;
							}
						}
						catch (JSONException ex)
						{
							// an "ignMsg" entry removes the earlier messages with the same uid
							if (chat != null && chat.optString("type").compareTo("ignMsg") == 0)
							{
								final long UID = chat.getLong("uid");
								handler.post(new Runnable()
								{
									public void run()
									{
										for (int j = items.size() - 1; j >= 0; j--)
										{
											if (items.get(j).getUID() == UID)
											{
												items.remove(j);
												handler.sendEmptyMessage(0);
											}
										}
									}
								});
							}
						}
						catch (IllegalArgumentException ex)
						{
						}
					}

					// The empty-state text is updated only when this fetch added at least one
					// item.
					if (anyItemAdded)
					{
						mEventHandler.sendEmptyMessage(EventHandler.MESSAGE_ITEMS_ADDED);
					}
				}

			}
			catch (JSONException e)
			{
			}
		}
	}

	// downloads the given url, retrying up to 10 times until it answers with 200
	static String getHttpStream(String url)
	{
		if (chatIsPaused)
		{
			return "";
		}

		OkHttpClient httpClient = new OkHttpClient();

		Request httpPost = new Request.Builder().url(url).build();

		int retryCnt = 10;
		int statusCode = 400;
		while ((retryCnt > 0) && (statusCode != 200))
		{

			try
			{
				Response response = httpClient.newCall(httpPost).execute();
				statusCode = response.code();

				if (statusCode == 200)
				{
					return response.body().string();
				}
				response.body().close();
			}
			catch (IOException e)
			{
				logger.error("", e);
			}
			finally
			{
				retryCnt--;
			}
		}
		return "";
	}


	/**
	 * Returns false when there is no client or it is not connected; otherwise it returns the
	 * client's answer.
	 */
	public boolean sendIrcChatMsg(String message)
	{

		boolean isSent = false;

		if (mIRCClient != null && mIRCClient.isConnected())
		{
			isSent = mIRCClient.sendMessage(message);
		}
		return isSent;
	}


	@Override
	public void chatData(boolean serverAndRoom, boolean twitterData, boolean socialStream, String server, String room, String tPrefix, String tSuffix)
	{
		if (serverAndRoom)
		{
			initChat(String.valueOf(channelId), server, room);
		}

		if (twitterData)
		{
			setTwitterPrefix(tPrefix);
			setTwitterSuffix(tSuffix);
		}

		setSocialStreamEnabled(socialStream);
	}

	/**
	 * The default listener, so status callbacks never need a null check.
	 */
	public static class DummyChatStatusListener implements OnChatStatusListener
	{
		protected DummyChatStatusListener()
		{
		}

		@Override
		public void onChatConnected(boolean receiveEnabled, boolean sendEnabled)
		{
		}

		@Override
		public void onChatDisconnected()
		{
		}
	}


	// -------------------- GETTER AND SETTERS --------------------
	public static void setChannelId(long channelId)
	{
		Chat.channelId = channelId;
	}

	public static long getChannelId()
	{
		return channelId;
	}

	public static void setLastGettingTime(long lastGettingTime)
	{
		Chat.lastGettingTime = lastGettingTime;
	}

	public static long getLastGettingTime()
	{
		return lastGettingTime;
	}

	public static void setRefreshInterval(int refreshInterval)
	{
		Chat.refreshInterval = refreshInterval;
	}

	public static int getRefreshInterval()
	{
		return refreshInterval;
	}

	//---------------------TIMELINE UPDATE TASK CLASS ------------------------

	class UpdateTimeTask extends TimerTask
	{

		public void run()
		{

			String output = getHttpStream(SOCIALSTREAM_URL_GET + getChannelId() + "/timeslice/" + getLastGettingTime());
			parse(output);
			setLastGettingTime(getLastGettingTime() + getRefreshInterval());
		}
	}

	//---------------------ORDER ADAPTER CLASS THAT HANDLES THE LIST COLLECTION------------------------

	class OrderAdapter extends ArrayAdapter<ChatItem>
	{

		private final int resource;

		public OrderAdapter(Context context, int resource, ArrayList<ChatItem> list)
		{
			super(context, resource, list);
			this.resource = resource;
		}

		@Override
		public int getCount()
		{
			return itemsCount;
		}

		/**
		 * Rows cannot be selected or clicked.
		 */
		public boolean isEnabled(int index)
		{
			return false;
		}

		@Override
		public boolean areAllItemsEnabled()
		{
			return false;
		}

		/**
		 * Reuses convertView when given. Positions past the list end get blank text. An avatar
		 * comes from the shared cache (rescaled when its size differs), otherwise from the
		 * loader's immediate result, otherwise the row is registered to wait for onImageLoaded.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{
			LinearLayout row = null;
			if (convertView == null)
			{
				row = new LinearLayout(getContext());
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				inflater.inflate(resource, row, true);
			}
			else
			{
				row = (LinearLayout) convertView;
			}
			TextView chatMessage = (TextView) row.findViewById(R.id.chatMessage);
			if (position < items.size())
			{
				ChatItem msg = items.get(position);
				FriendlyTimeAutoUpdateTextView timeView = (FriendlyTimeAutoUpdateTextView) row.findViewById(R.id.chatMessageTime);
				timeView.setResIdsForTimeDisplayStrings(R.string.tbl_listitem_chat_just_now, R.string.tbl_listitem_chat, R.string.tbl_listitem_chat_date);

				ImageView iconImageView = (ImageView) row.findViewById(R.id.image_thumbnail);
				// Shows the default icon until the row's own avatar is ready, so a recycled row
				// never shows an old one.
				iconImageView.setImageResource(R.drawable.ic_chat_default);

				String imageUrl = msg.getImageLink();
				if(!Strings.isNullOrEmpty(imageUrl))
				{
					// onImageLoaded compares this tag to decide whether the row still wants the
					// loaded image.
					row.setTag(imageUrl);

					Bitmap bmp = images.get(imageUrl);
					if (bmp != null)
					{
						if (bmp.getWidth() != bitmapWidthHeight || bmp.getHeight() != bitmapWidthHeight)
						{
							Bitmap redrawBmp = Bitmap.createScaledBitmap(bmp, bitmapWidthHeight, bitmapWidthHeight, true);
							// Hashtable.put returns the replaced bitmap, which is recycled. The
							// new bitmap is then read back from the cache.
							bmp = images.put(imageUrl, redrawBmp);
							bmp.recycle();
							bmp = images.get(imageUrl);
						}
						iconImageView.setImageBitmap(bmp);
					}
					else
					{
						bmp = imageLoader.getImage(imageUrl);
						if (bmp == null)
						{
							// empty view
							viewsWaitingForImage.put(imageUrl, row);
						}
						else
						{
							bmp = scaleBitmap(bmp, bitmapWidthHeight, bitmapWidthHeight);
							images.put(imageUrl, bmp);
							iconImageView.setImageBitmap(bmp);
						}
					}
				}
				else
				{
					// Clears the tag so that a late result for an earlier URL is not applied to
					// this row.
					row.setTag("");
				}

				SpannableStringBuilder messageWithName = new SpannableStringBuilder();

				StyleSpan spanWeight = new StyleSpan(Typeface.BOLD);
				messageWithName.append(msg.getName());
				messageWithName.append(":");
				// The bold span covers the name plus the colon; for "Ann" it spans 0 to 4, that is
				// "Ann:".
				messageWithName.setSpan(spanWeight, 0, msg.getName().length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				messageWithName.append(" ");
				messageWithName.append(msg.getMessage());

				chatMessage.setText(messageWithName);
				timeView.setBaseTimeStampInSecs(msg.getTimeInSecs());
			}
			else
			{
				chatMessage.setText("");
			}

			return row;
		}
	}

	////////////////////////////////////////////////////////////////////
	/////////////////// velbedex.clients.chat.ChatListener Implementations
	////////////////////////////////////////////////////////////////////

	@Override
	public void onMessage(String nick, String message)
	{
		// Called on the client's thread. The item is handed to mEventHandler as [message, nick]
		// and added on its looper; null senders are only logged.
		if (nick != null)
		{
			Message msg = mEventHandler.obtainMessage(EventHandler.MESSAGE_ITEM_ADDED);
			msg.obj = new String[]{message, nick};
			mEventHandler.sendMessage(msg);
		}
		else
		{
			logger.warn("Message not displayed");
		}
	}

	@Override
	public void onConnected()
	{
		// Reports the current receive and send capabilities to the status listener.
		chatStatusListener.onChatConnected(canReceive(), canSend());
	}

	@Override
	public void onError(String error)
	{
		logger.error("Chat error: {}", error);
	}

	@Override
	public void onDisconnected()
	{
		chatStatusListener.onChatDisconnected();
	}

	@Override
	public void onFatalError(Exception e)
	{
		// A fatal error is reported to the listener as a disconnect.
		logger.error("Fatal chat error: {}", e);
		chatStatusListener.onChatDisconnected();
	}

	@Override
	public void onDirectMessage(String nick, String message)
	{
	}

	public interface OnChatStatusListener
	{
		void onChatConnected(boolean canReceiveMessages, boolean canSendMessages);
		void onChatDisconnected();
	}
}
