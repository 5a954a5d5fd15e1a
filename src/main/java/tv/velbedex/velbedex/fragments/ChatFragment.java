/*
 * Shows one channel's chat in a list backed by a content provider. Messages from a social stream
 * poll thread and from an IRC client arrive through the listener callbacks, InsertTask writes them
 * to the provider, and the list reads them back through QueryTask's cursor, which Refresher
 * requeries on a 60-second timeout. Removals of single messages, ignored users' messages or a
 * whole channel go through DeleteTask, so every provider call runs off the main thread. onResume
 * starts polling and rebuilds the IRC client once chatData has supplied a server and room, and
 * onPause stops both. The list shows the social stream channel when one is set and the IRC channel
 * otherwise, with -1 marking a channel as unset.
 */
package tv.velbedex.velbedex.fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.android.InstanceState;
import tv.velbedex.android.VelbedexListFragment;
import tv.velbedex.kombajn.core.R;
import tv.velbedex.library.player.impl.IChatListener;
import tv.velbedex.loginmodule.LoginStatus;
import tv.velbedex.loginmodule.OnLoginStatusChangedListener;
import tv.velbedex.loginmodule.VelbedexSession;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.TabletEventScreen;
import tv.velbedex.velbedex.chat.ChatCursorAdapter;
import tv.velbedex.velbedex.chat.ChatDataScheme;
import tv.velbedex.velbedex.chat.ChatMessageListItemData;
import tv.velbedex.velbedex.chat.IRCClient;
import tv.velbedex.velbedex.chat.IRCClient.IRCChatMessageSendResult;
import tv.velbedex.velbedex.chat.OnChatMessageListener;
import tv.velbedex.velbedex.chat.SocialStreamChannelHost;
import tv.velbedex.velbedex.chat.SocialStreamPollThread;
import tv.velbedex.velbedex.helper.StringOperations;
import tv.velbedex.utils.NetworkChecker;
import tv.velbedex.utils.TimeoutHandler;

public class ChatFragment extends VelbedexListFragment implements IChatListener, OnLoginStatusChangedListener, OnChatMessageListener {

	
	private static final Logger logger = LoggerFactory.getLogger(ChatFragment.class);
	
	private ChatFragmentInstanceState state = new ChatFragmentInstanceState();

	/**
	 * Declares no fields; getState and setState pass this object to the base fragment's
	 * instance-state handling.
	 */
	static class ChatFragmentInstanceState extends InstanceState
	{
	}
	
	@Inject NetworkChecker networkChecker;
	
	private IrcReconnectTask ircReconnectTask;
	Handler mHandler;
	
	private Context mContext;
	private ContentResolver mContentResolver;
	private Refresher mRefresher;
	private SocialStreamPollThread mSSPollThread;
	
	/**
	 * True once initQuery has run for the current start. stopSocialStreamPoll and onPause clear
	 * it, so the next poll or IRC start queries again and restarts Refresher.
	 */
	boolean					mQueryInited = false;
	
	IRCClient				mIRCClient = null;
	private String			mIRCServer = null;
	private String			mIRCRoom = null;
	private LoginStatus		mLoginStatus;
	private int				mInputType;
	/**
	 * Newest createdAt seen on a social stream message, or 0 if none has arrived; onChatMessage
	 * uses it to move late IRC timestamps after it.
	 */
	private long			mPrevMsgTimestamp = 0;
	/**
	 * Start of the next poll thread's range. It is saved from the old thread's rangeTo on stop and
	 * reset to 0 when the channel's stored rows are deleted or the channel changes.
	 */
	private long			mSSPollRangeFrom = 0L;

	EditText mEditSendMsg = null;

	private long mChannelIdSS;
	private long mChannelIdIRC;
	
	private QueryTask queryTask;
	

	public ChatFragment()
	{
		DI.inject(this);
		// Starting at -1 lets onCreate tell whether setSocialStreamChannel has already chosen a
		// channel.
		mChannelIdSS = -1L;
		mChannelIdIRC = -1L;
	}

	@Override
	public InstanceState getState()
	{
		return state;
	}

	@Override
	public void setState(InstanceState state)
	{
		this.state = (ChatFragmentInstanceState) state;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity.getApplicationContext();
		mContentResolver = activity.getContentResolver();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		logger.debug("onCreate");
		super.onCreate(savedInstanceState);

		// The same fragment object is kept across configuration changes, so the channel ids, IRC
		// server and room survive them.
		setRetainInstance(true);

		if (getActivity() instanceof SocialStreamChannelHost && mChannelIdSS == -1L) {
			mChannelIdSS = ((SocialStreamChannelHost)getActivity()).getSocialStreamChannelId();
		}

		// Removes rows left over from an earlier session for this channel before polling fills it
		// again; with an id of -1 nothing is deleted.
		deleteChatMessages(mChannelIdSS);

		mRefresher = new Refresher();
		mHandler = new Handler();
	}

	@Override
	public void onResume() {
		logger.debug("onResume");
		super.onResume();

		if ( mChannelIdSS != -1L )
			startSocialStreamPoll();
		
		// Only chatData sets the server and room, so IRC restarts on resume only after chat data
		// has arrived once. onPause released the previous client, so a new one is built here.
		if ( !Strings.isNullOrEmpty(mIRCServer) && !Strings.isNullOrEmpty(mIRCRoom) ) {
			initIRCClient();
			setIRCRoom(mIRCServer, mIRCRoom);
		}
	}
	
	@Override
	public void onPause() {
		logger.debug("onPause");
		super.onPause();
		stopSocialStreamPoll();
		releaseIRCClient();
		
		mRefresher.stop();
		mQueryInited = false;

	}

	@Override
	public void onDestroy() {
		logger.debug("onDestroy");
		
		// Cancelling makes QueryTask close its cursor in onCancelled instead of handing it to a
		// list that is going away.
		if( queryTask != null ) {
			queryTask.cancel(true);
		}
		
		super.onDestroy();
		deleteCurrentChatMessages();
		closeCursor();
	}
	
	private void closeCursor(){
		ChatCursorAdapter cca = (ChatCursorAdapter)getListAdapter();
		if( cca != null ){
			cca.getCursor().close();
		}
	}

	public void deleteCurrentChatMessages()
	{
		// Prefers the social stream channel and falls back to the IRC one, matching the channel
		// initQuery chose for the list.
		long channelId = mChannelIdSS;
		if (channelId == -1)
			channelId = mChannelIdIRC;

		deleteChatMessages(channelId);
	}

	private void deleteChatMessages(long channelId)
	{
		if (channelId != -1L) {
			logger.debug("   channel id: {}", channelId);
			String where = "channel_id = ? ";
			String[] selectionArgs = new String[] { Long.toString(channelId) };
			DeleteTask deleteTask = new DeleteTask(mContentResolver, where, selectionArgs);
			deleteTask.execute();

			// The stored messages are gone, so the next poll thread must fetch the channel again
			// from the start.
			mSSPollRangeFrom = 0L;
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		logger.debug("onCreateView");

		final int chatlayout;
		if (getActivity() instanceof TabletEventScreen) {
			chatlayout = R.layout.fragment_chat_dark_eventscreen;
		} else
			chatlayout = R.layout.fragment_chat_dark;


		View view = inflater.inflate(chatlayout, container, false);

		ListView list = (ListView) view.findViewById(android.R.id.list);
		// Transcript mode is off, so new rows do not scroll the list; the query sorts newest first
		// instead.
		list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);

		mEditSendMsg = (EditText)view.findViewById(R.id.send_chat_msg);
		// The input stays hidden until an IRC client exists; startIRC makes it visible.
		mEditSendMsg.setVisibility((mIRCClient != null) ? View.VISIBLE : View.GONE);
		// Keeps the layout's input type so onLoginStatusChanged can restore it after switching to
		// TYPE_NULL.
		mInputType = mEditSendMsg.getInputType();

		mEditSendMsg.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// Tapping the field while logged out opens the login dialog instead of allowing
				// typing.
				if (getSession().getLoginStatus() != LoginStatus.LoggedIn) {
					LoginFragment.showInstance(getFragmentManager(), getString(R.string.tbl_logindlg_usermessage_sign_in_to_use_social_stream));
				}
			}
		});
		
		mEditSendMsg.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				String msg = v.getText().toString();
				// An Enter key event or any of these editor actions counts as a send request;
				// empty text is ignored.
				if ( (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || 
						(actionId == EditorInfo.IME_ACTION_NEXT) || 
						(actionId == EditorInfo.IME_ACTION_DONE) || 
						(actionId == EditorInfo.IME_ACTION_SEND) ||
						(actionId == EditorInfo.IME_FLAG_NO_ENTER_ACTION) ) {
					if (!Strings.isNullOrEmpty(msg) ) {
						IRCChatMessageSendResult ret = sendMessage(msg);
						if ( ret == IRCChatMessageSendResult.IRCChatMessageSentSuccessfully) {
							// Clear edit box when message gets sent successfully
							v.setText("");
							InputMethodManager imm =
								(InputMethodManager)getActivity().getSystemService(
									Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
						} else {
							logger.error("sendMessage: chat.sendIrcChatMsg failed: {}", ret);
							Toast.makeText(mContext, R.string.irc_chat_error_sending_message, Toast.LENGTH_LONG).show();
						}
					}
				} 
				// Returning false leaves the event to the view's default handling as well.
				return false;
			}
		});
		
		return view;
	}
	

	@Override
	public void onChatMessage(ChatMessageListItemData chatMsg)
	{
		if (chatMsg != null) {

			// IRC messages arrive without a channel id, so they get mChannelIdIRC to match the
			// channel_id filter in QueryTask.
			if (!chatMsg.isSocialstream && chatMsg.channelId == -1L) // irc messages does not have channel id!
				chatMsg.channelId = mChannelIdIRC;

			// Example: after a social stream message at 1000, an IRC message stamped 900 becomes
			// 1001 and the next one stamped 950 becomes 1002. Both then sort after the social
			// stream message in the newest-first list. An IRC message stamped 1200 is left as it
			// is and does not move the mark.
			if (chatMsg.isSocialstream) {
				if (chatMsg.createdAt > mPrevMsgTimestamp)
					mPrevMsgTimestamp = chatMsg.createdAt;
			} else if (mPrevMsgTimestamp != 0) {
				if (mPrevMsgTimestamp > chatMsg.createdAt) {
					mPrevMsgTimestamp++;
					chatMsg.createdAt = mPrevMsgTimestamp;
				}
			}

			chatMsg.message = StringOperations.removeShortenedURLAndText(chatMsg.message);

			logger.debug("onChatMessage | {}: {}", chatMsg.username, chatMsg.message);
			logger.debug("   | message channel id: {}", chatMsg.channelId);
			ContentValues values = chatMsg.packProviderValues();

			// Each message gets its own task, so the insert runs off the main thread. The row
			// becomes visible once the list's cursor is requeried.
			InsertTask insertTask = new InsertTask(mContentResolver);
			insertTask.execute(values);
		}
	}
	
	@Override
	public void onChatMessages(List<ChatMessageListItemData> msgList) {
		if (msgList != null && msgList.size() > 0) {
			for (ChatMessageListItemData msg : msgList) {
				onChatMessage(msg);
			}
		}
	}
	
	@Override
	public void onChatMessageToDelete(String messageId) {
		logger.debug("Delete chat message. id: {}", messageId);
		// Messages are matched on their uid column.
		String[] selectionAgrs = new String[] { messageId };
		DeleteTask deleteTask = new DeleteTask(mContentResolver, "uid = ?", selectionAgrs);
		deleteTask.execute();
	}
	
	@Override
	public void onChatMessagesToDelete(HashMap<String, Long> msgList) {
		// Only the keys, the message ids, are used; the Long values are ignored.
		for(String msgNo : msgList.keySet()) {
			onChatMessageToDelete(msgNo);
		}
	}

	@Override
	public void onChatIgnoredUser(String userName) {
		logger.debug("Deleting ignored user's chat messages. userName: {}", userName);
		String[] selectionAgrs = new String[] { userName };
		DeleteTask deleteTask = new DeleteTask(mContentResolver, "username = ?", selectionAgrs);
		deleteTask.execute();
	}

	@Override
	public void onChatIgnoredUsers(HashMap<String, Long> userNames)
	{
		for (String userName : userNames.keySet()) {
			onChatIgnoredUser(userName);
		}
	}

	class InsertTask extends AsyncTask<ContentValues, Void, Void>
	{
		private final ContentResolver contentResolver;

		public InsertTask(ContentResolver contentResolver) {
			this.contentResolver = contentResolver;
		}

		@Override
		protected Void doInBackground(ContentValues... params) {
			// Only the first ContentValues is inserted, which fits because onChatMessage passes
			// exactly one per task.
			ContentValues values = params[0];
			contentResolver.insert(ChatDataScheme.ChatMessage.CONTENT_URI, values);
			return null;
		}

	}

	/**
	 * Runs a provider delete off the main thread with the given where clause and its arguments,
	 * and logs the row count.
	 */
	class DeleteTask extends AsyncTask<Void, Void, Void>
	{
		String where = null;
		String [] selectionArgs = null;

		private final ContentResolver contentResolver;

		public DeleteTask(ContentResolver contentResolver, String where, String[] selectionArgs) {
			this.contentResolver = contentResolver;
			this.where = where;
			this.selectionArgs = selectionArgs;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			int rows = contentResolver.delete(ChatDataScheme.ChatMessage.CONTENT_URI, where, selectionArgs);
			logger.debug("Deleted {} rows.", rows);

			return null;
		}

	}

	void initQuery() {
		
		// Same choice as deleteCurrentChatMessages: the social stream channel if set, otherwise
		// the IRC channel.
		long channelId = (mChannelIdSS == -1L) ? mChannelIdIRC : mChannelIdSS; 
	  
		// A new query runs only when none exists yet or the channel has changed. The old cursor is
		// closed before the new adapter replaces it.
		if( queryTask == null || queryTask.channelId != channelId ) {
			closeCursor();
			logger.debug("initQuery, channel id: {}", channelId);
			
			Activity activity = getActivity();
			queryTask = new QueryTask(activity, channelId, (activity instanceof TabletEventScreen) ? R.layout.listitem_chat : R.layout.listitem_chat_dark);
			queryTask.execute();
		}
		
		// Restart regardless, to sync with external changes
		mRefresher.start();
	}

	private void initIRCClient() {
		logger.debug("initIRCClient");

		mIRCClient = new IRCClient(this);
	}

	private void setIRCRoom(String ircServer, String ircRoom) {
		VelbedexSession session = getSession();

		setIRCRoom(ircServer, ircRoom, session);
    }
	
	private void setIRCRoom(String ircServer, String ircRoom, VelbedexSession session) {
		logger.debug("setIRCRoom, server: {}, room: {}", ircServer, ircRoom);
		mIRCClient.setIrcRoom(ircServer, ircRoom);

		// Recording the status here lets onLoginStatusChanged ignore a later broadcast of the same
		// status.
		mLoginStatus = session.getLoginStatus();
		
		startIRC(session);
    }
	
	private void startIRC(VelbedexSession session) {
		String ircUserName = session.getUsername();

		// A session without a username joins as a guest, with typing disabled and an empty
		// password.
		if ( Strings.isNullOrEmpty(ircUserName) ) { // No username
			
			if (mEditSendMsg != null) {
				mEditSendMsg.setInputType(InputType.TYPE_NULL);
			}
			
			// Random username
			String ircRandomUserName = String.format("ustreamer-%05d", (new Random()).nextInt(9999)+1);
			
			startIRC(ircRandomUserName, "");
		} else {
			String ircPassword = session.getPassword();
			startIRC(ircUserName, ircPassword);
		}
	}

	private void startIRC(String ircUserName, String ircPassword) {
	    // Login credentials
		Preconditions.checkArgument(!Strings.isNullOrEmpty(ircUserName), "username cannot be null or empty");

		// Show edit
		if (mEditSendMsg != null) {

			// Posting to mHandler, which was created in onCreate, keeps the view change on that
			// handler's thread even when startIRC is called from a callback.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mEditSendMsg.setVisibility(View.VISIBLE);
				}
			});

		}

		// Start IRC
		logger.debug("startIRC, user: {}", ircUserName);
		mIRCClient.startIrc(ircUserName, ircPassword);

		// Posted like the visibility change, so initQuery and its adapter work run on the
		// handler's thread; the flag stops a second run until polling or pausing clears it.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!mQueryInited) {
					initQuery();
					mQueryInited = true;
				}
			}
		});
	}
	
	public void releaseIRCClient() {
		logger.debug("releaseIRCClient");

		// onIRCConnectionError always posts this single task instance, so one removeCallbacks call
		// drops every pending reconnect.
		if (ircReconnectTask != null)
			mHandler.removeCallbacks(ircReconnectTask);

		if (mIRCClient != null) {
			mIRCClient.releaseChat();
			mIRCClient = null;
		}
	}
	
	IRCChatMessageSendResult sendMessage(String message) {
		// Without a client or a network connection, the result is a connection error and nothing
		// is sent.
		IRCChatMessageSendResult ret = IRCChatMessageSendResult.IRCChatConnectionError;
		
		if ( mIRCClient != null && networkChecker.hasNetwork())
			ret = mIRCClient.sendIrcChatMsg(message);
		
		return ret;
	}

	private void startSocialStreamPoll()
	{
		logger.debug("Starting social stream poll thread.");

		// Stopping first keeps at most one poll thread, and it also saves the old thread's rangeTo
		// so the new thread continues where the old one stopped.
		stopSocialStreamPoll();
		mSSPollThread = new SocialStreamPollThread(mContext, this, mChannelIdSS, mSSPollRangeFrom);
		mSSPollThread.start();

		// stopSocialStreamPoll has just cleared the flag, so each start runs initQuery. That
		// re-queries only on a channel change but always restarts Refresher.
		if (!mQueryInited) {
			initQuery();
			mQueryInited = true;
		}
	}

	public void stopSocialStreamPoll()
	{
		mQueryInited = false;

		if (mSSPollThread != null) {
			logger.debug("Stopping social stream poll thread.");

			// The position is saved before stopping so a later start resumes from it rather than
			// from 0.
			mSSPollRangeFrom = mSSPollThread.rangeTo;
			mSSPollThread.stopRun();
			mSSPollThread = null;
		}
	}

	@Override
	public void chatData(boolean irc, boolean twitter, boolean socialStreamEnabled, String ircServer, String ircRoom, String twitterPrefix, String twitterSuffix) {
		logger.debug("chatData | has irc: {}, irc server: {}, irc room: {}", irc, ircServer, ircRoom);
		
		if (irc) {
			if (mIRCClient != null) {
				// A different server or room drops the current client so a new one is built below.
				// The same server and room keep the running client.
				if (!ircServer.equals(mIRCServer) || !ircRoom.equals(mIRCRoom)) {
					releaseIRCClient();
				}
			}
			
			if (mIRCClient == null) {
				mIRCServer = ircServer;
				mIRCRoom = ircRoom;
				initIRCClient();
				setIRCRoom(mIRCServer, mIRCRoom);
			}
		}
	}
	
	public void setIRCChannelId(long channelId) {
		logger.debug("setChannelId: {}", channelId);

		// For IRC chat, set channel id for ChatMessages table insertion
		mChannelIdIRC = channelId;
	}
	
	public void setSocialStreamChannel(int id) {
		// A new channel must be polled from the start, so the saved range set by
		// stopSocialStreamPoll is overwritten with 0.
		if (id != mChannelIdSS) {
			stopSocialStreamPoll();
			mSSPollRangeFrom = 0L;
		}
		mChannelIdSS = id;
		startSocialStreamPoll();
	}

	@Override
	public void onLoginStatusChanged(LoginStatus loginStatus, String sessionId)
	{
		if (mLoginStatus != loginStatus) { // security in case LoginStatusChanged event is broadcasted multiple times with the same parameter
			mLoginStatus = loginStatus;
			logger.debug("onLoginStatusChanged | status: {}", loginStatus);

			if (loginStatus == LoginStatus.LoggedIn) {
				// Restores the input type saved in onCreateView; any other status blocks typing
				// with TYPE_NULL.
				mEditSendMsg.setInputType(mInputType);
			} else {
				mEditSendMsg.setInputType(InputType.TYPE_NULL);
			}

			// An existing client reconnects under the new session's credentials, or as a random
			// guest when there is no username.
			if (mIRCClient != null) {
				VelbedexSession session = getSession();
				startIRC(session); // restart irc with the new session
			}
		}
	}

	@Override
	public void onIRCConnectionError() {
		// One task instance is reused so releaseIRCClient can cancel it. Each error posts it again
		// after 5000 ms.
		if (ircReconnectTask == null)
			ircReconnectTask = new IrcReconnectTask();

		mHandler.postDelayed(ircReconnectTask, 5000);
	}

	private class IrcReconnectTask implements Runnable
	{
		@Override
		public void run() {
			// The client may have been released, and set to null, while the task waited.
			if (mIRCClient != null)
				mIRCClient.restartIrcOnOtherPort();
		}
	}
	
	class QueryTask extends AsyncTask<Void, Void, Cursor>
	{
		private final Context context;
		private final ContentResolver contentResolver;
		private final long channelId;
		private final int layoutId;

		public QueryTask(Context context, long channelId, int layoutId) {
			this.context = context;
			this.contentResolver = this.context.getContentResolver();
			this.channelId = channelId;
			this.layoutId = layoutId;
		}

		@Override
		protected android.database.Cursor doInBackground(Void... params) {

			String where = "channel_id = ? ";
			String[] selectionArgs = new String[] { Long.toString(channelId) };
			// Newest messages come first in the list.
			String sortOrder = "created_at DESC";

			return contentResolver.query(ChatDataScheme.ChatMessage.CONTENT_URI, null, where, selectionArgs, sortOrder);

		}

		@Override
		protected void onCancelled(Cursor resultCursor) {
			// A cancelled task never reaches onPostExecute, so its cursor is closed here.
			if (resultCursor != null) {
				resultCursor.close();
			}
		}

		@Override
		protected void onPostExecute(Cursor resultCursor) {
			// Binds the username and message columns to the two text views of each row layout.
			ChatCursorAdapter adapter = new ChatCursorAdapter(context, layoutId, resultCursor,
    				new String[] {	"username",
					                "message" },
    				new int[] { R.id.chat_usrname, R.id.chat_msg });
			setListAdapter(adapter);
		}
	}

	class Refresher
	{
		/**
		 * action requeries the list's cursor after a 60-second timeout; start calls restart, so
		 * each initQuery begins a fresh wait.
		 */
		private TimeoutHandler timeoutHandler = new TimeoutHandler(60, TimeUnit.SECONDS, true) {
			@Override
			protected void action() {
				((ChatCursorAdapter)getListAdapter()).getCursor().requery();
			}
		};

		void start() {
			timeoutHandler.restart();
		}

		void stop() {
			timeoutHandler.stop();
		}
	}
}
