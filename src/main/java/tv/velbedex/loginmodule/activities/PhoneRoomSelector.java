/*
 * Picks the channel to broadcast to. On a fresh start, a logged-out user is sent to PhoneLogin
 * first. When the login-state callback reports logged in, the screen opens show creation if there
 * are no channels, selects a default channel if one applies, or shows a list. Selecting stores the
 * channel in the session and finishes with RESULT_OK, while a cancelled login or creation finishes
 * with RESULT_CANCELED. RESULT_FIRST_USER from creation sets needsRelogin, so the next logged-in
 * callback resets the session and logs in again.
 */
package tv.velbedex.loginmodule.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Optional;

import tv.velbedex.android.InstanceState;
import tv.velbedex.android.VelbedexListActivity;
import tv.velbedex.android.Utils;
import tv.velbedex.loginmodule.VelbedexSession;
import tv.velbedex.loginmodule.activities.rooms.ChannelListAdapter;
import tv.velbedex.ve.remoteservice.data.LoginState;
import tv.velbedex.ve.remoteservice.data.RemoteUser;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.R;

/**
 * Enables the user to choose any of his/her channels to broadcast to.
 */
public class PhoneRoomSelector extends VelbedexListActivity implements AdapterView.OnItemClickListener, LoginState.LoginStateListener {
	
	private final static int REQUEST_CREATE_SHOW = 0;
	private final static int REQUEST_LOGIN = 1;
	/**
	 * Same key string as in PhoneLogin; the flag is passed on to the login screen.
	 */
	private static final String fromBcKey = "FROM_BC";
	
	private static final Logger LOG = LoggerFactory.getLogger(PhoneRoomSelector.class);	
	
	RoomSelectorActivityState activityState = new RoomSelectorActivityState(); 
	
	/**
	 * Set by onActivityResult and cleared by onLoginStateChanged once the new login has started.
	 */
	private boolean needsRelogin = false;
	
	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);
				
		Object lastInstance = getLastCustomNonConfigurationInstance();
		
		// Only a fresh start asks for login; a retained instance already went through this.
		if(lastInstance==null) {
			activityState.fromBC = getIntent().getBooleanExtra(fromBcKey, false);

			if(!DI.getComponent().loginState().isLoggedIn()) {
				startActivityForResult(PhoneLogin.createIntentFromBroadcast(this, activityState.fromBC), REQUEST_LOGIN);
			}
		}
	}
	
	/**
	 * A saved channel is kept only if it is still in the list; otherwise it is cleared from the
	 * session. With no saved channel, a list of exactly one channel selects that one. For example,
	 * channels [A, B] with saved C give absent (the list is shown), while [A] with nothing saved
	 * gives A.
	 */
	public static Optional<RemoteUser.UserChannel> selectDefaultChannel(VelbedexSession session) {
		final List<RemoteUser.UserChannel> channels = session.getChannels();
		
		Optional<RemoteUser.UserChannel> channelToSelect = session.getChannel();

		if(channelToSelect.isPresent() && !channels.contains(channelToSelect.get())) {
			channelToSelect = Optional.absent();
			session.clearChannel();
		}

		if(!channelToSelect.isPresent() && channels.size() == 1) {
			channelToSelect = Optional.of(channels.get(0));
		}
		
		return channelToSelect;
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		return this;
	}
	
	protected void selectChannel(RemoteUser.UserChannel channel) {
		// The isFinishing check stops a second selection after finish, such as an item click after
		// an automatic selection.
		if(!isFinishing()) {
			getSession().setChannel(channel);
		
			setResult(RESULT_OK);
			finish();  
		} else {
			LOG.warn("roomSelected after calling finish!!!");
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The position indexes the session's channel list, which is the same list given to the
		// adapter.
		selectChannel(getSession().getChannels().get(position));
	}
	
	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode) {	
		case REQUEST_CREATE_SHOW:
			switch(resultCode) {
			case RESULT_OK: break;
			case RESULT_CANCELED:
				setResult(RESULT_CANCELED);
				finish();
				break;
			// A RESULT_FIRST_USER result from creation leads to a fresh login on the next
			// logged-in callback.
			case RESULT_FIRST_USER:
				needsRelogin = true;
				break;
			}
			break;
		case REQUEST_LOGIN:
			switch(resultCode) {
			case RESULT_OK: 
				break;
			case RESULT_CANCELED:
				setResult(RESULT_CANCELED);
				finish();
				break;
			}
			break;
		}
	}
	
	@Override
	public InstanceState getActivityState() {
		return activityState;
	}

	@Override
	public void setActivityState(InstanceState newState) {
		activityState = (RoomSelectorActivityState) newState;
	}
	
	public static class RoomSelectorActivityState extends InstanceState {
		boolean fromBC;
	}
	
	public static Intent createIntent(Context context) {
		return new Intent(context, PhoneRoomSelector.class);
	}
	
	public static Intent createIntentFromBroadcast(Context context, boolean state) {
		Intent intent = createIntent(context);
		intent.putExtra(fromBcKey, state);
		return intent;
	}

	@Override
	public void onLoginStateChanged(boolean isLoggedIn, RemoteUser userInfo) {
		final VelbedexSession session = getSession();
		if(isLoggedIn) {
			if(needsRelogin) {
				// The session is reset before the login screen starts again.
				getSession().resetSession();
				startActivityForResult(PhoneLogin.createIntent(this), REQUEST_LOGIN);
				needsRelogin = false;
			} else {
					List<RemoteUser.UserChannel> channels = session.getChannels();
					
					// An empty channel list sends the user to create a show first.
					if(channels.size() == 0) {
						startActivityForResult(PhoneCreateShow.createIntent(this), REQUEST_CREATE_SHOW);
					} else {
					
						Optional<RemoteUser.UserChannel> channelToSelect = selectDefaultChannel(session);
						
						if(channelToSelect.isPresent()) {
							selectChannel(channelToSelect.get());
						} else {
							// The layout is set only when the user must choose, so automatic
							// selection finishes without showing a list.
							setContentView(R.layout.roomselector);
							if(activityState.fromBC) {
								Utils.displayToast(this, R.string.msg_bc_need_channel);
							}
							ChannelListAdapter adapter = new ChannelListAdapter(this);
							adapter.addChannels(channels);
							ListView listView = getListView();
							listView.setAdapter(adapter);
							listView.setOnItemClickListener(this);
						}
					}
			}
		}
	}
}
