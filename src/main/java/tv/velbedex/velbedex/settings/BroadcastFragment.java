/*
 * Preference screen for broadcast defaults: which camera and which show a broadcast uses. onCreate
 * inflates the XML preferences, finds them by key, and fills the camera and show lists from HWDep
 * and the session. It then applies the logged-out layout when the login status is Unknown. After
 * that, the default-settings category holds one of three preferences chosen by onLoggedIn and
 * onLoggedOut: a sign-in prompt, a create-show entry or the show list. Clicking create-show opens
 * CreateShowFragment with this fragment as target, and a RESULT_FIRST_USER result comes back
 * through onActivityResult to force a new login.
 */
package tv.velbedex.velbedex.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import tv.velbedex.android.Assert;
import tv.velbedex.android.InstanceState;
import tv.velbedex.android.Utils;
import tv.velbedex.android.client.HWDep;
import tv.velbedex.loginmodule.LoginStatus;
import tv.velbedex.loginmodule.Room;
import tv.velbedex.loginmodule.VelbedexSession;
import tv.velbedex.loginmodule.activities.CreateShowFragment;
import tv.velbedex.velbedex.BroadcasterSession;
import tv.velbedex.velbedex.R;
import tv.velbedex.velbedex.fragments.LoginFragment;
import tv.velbedex.velbedex.helper.VelbedexCamera;
import tv.velbedex.velbedex.tablet.CameraTypeResource;
import tv.velbedex.utils.Enums;

public final class BroadcastFragment extends XBaseFragment implements Preference.OnPreferenceClickListener {

	/**
	 * Request code set on CreateShowFragment so that its result is matched in onActivityResult.
	 */
	private static final int REQUEST_CODE_CREATE_SHOW = 1;

	// preferences
	private Preference createShowPreference;
	private ListPreference defaultCameraPreference;
	private ListPreference defaultShowPreference;
	private PreferenceCategory defaultSettingsCategory;
	private Preference defaultShowNotLoggedInPreference;

	/**
	 * Filled in initDefaultCameraPreference. setupDefaultCameraPreference reads it, so the init
	 * call must run first.
	 */
	private List<VelbedexCamera.CameraType> supportedCameraTypes;

	/**
	 * The constant names are the preference keys in the XML. name() finds each preference, and
	 * onPreferenceClick maps a clicked key back to a constant.
	 */
	enum LocalPreferenceKey {
		default_settings_category, 
		create_show, 
		default_show_not_logged_in,
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.hc_settings_fragment_broadcast);

		PreferenceManager preferenceManager = getPreferenceManager();
		// Both init calls must come before the setup calls, which read the fields and the camera
		// list that the init calls set.
		initDefaultShowPreference(preferenceManager);
		initDefaultCameraPreference(preferenceManager);

		setupDefaultCameraPreference();
		setupDefaultChannelPreference(getSession());

		// Only Unknown triggers the logged-out layout here. Other states keep the XML layout until
		// onLoggedIn or onLoggedOut is called.
		if (getSession().getLoginStatus() == LoginStatus.Unknown) {
			onLoggedOut();
		}
	}
	
	private void initDefaultShowPreference(PreferenceManager preferenceManager) {
		defaultSettingsCategory = (PreferenceCategory) preferenceManager
				.findPreference(LocalPreferenceKey.default_settings_category.name());

		createShowPreference = preferenceManager.findPreference(LocalPreferenceKey.create_show.name());
		defaultShowNotLoggedInPreference = preferenceManager.findPreference(LocalPreferenceKey.default_show_not_logged_in
				.name());
		defaultShowPreference = (ListPreference) preferenceManager.findPreference(VelbedexSession.SettingsKey.DEFAULT_SHOW.name());

		// Only these two preferences get a click listener; the list preferences open their own
		// choice dialogs.
		createShowPreference.setOnPreferenceClickListener(this);
		defaultShowNotLoggedInPreference.setOnPreferenceClickListener(this);
	}

	private void initDefaultCameraPreference(PreferenceManager preferenceManager) {
		// Initializing list of camera types supported by this device:
		supportedCameraTypes = HWDep.supportedCameraTypes();

		defaultCameraPreference = (ListPreference) preferenceManager.findPreference(BroadcasterSession.SettingsKey.DEFAULT_CAMERA
				.name());
		// Disabled when no camera type is supported. setupDefaultCameraPreference may also disable
		// it when the camera is unusable.
		defaultCameraPreference.setEnabled(supportedCameraTypes.size() >= 1);
	}
	
	private void setupDefaultCameraPreference() {
		if (HWDep.isCameraUsable(getAppContext())) {
			VelbedexCamera.CameraType cameraType = getSession().getDefaultCamera();
	
			// Parallel arrays: entry i shows the localized label and stores the enum name of
			// supportedCameraTypes[i]. With two supported types and the session default second in
			// the list, valueIndex is 1.
			String[] descriptions = new String[supportedCameraTypes.size()];
			String[] values = new String[supportedCameraTypes.size()];
	        Context c = getActivity();
			for (int i = 0; i < supportedCameraTypes.size(); i++) {
				VelbedexCamera.CameraType cur = supportedCameraTypes.get(i);
				descriptions[i] = CameraTypeResource.get(cur).getString(c);
				values[i] = cur.name();
			}
	
			int valueIndex = supportedCameraTypes.indexOf(cameraType);
	
			defaultCameraPreference.setEntries(descriptions);
			defaultCameraPreference.setEntryValues(values);
			defaultCameraPreference.setValueIndex(valueIndex);

			// The summary shows the label of the selected entry, passed through
			// Utils.escapeFormatString.
			defaultCameraPreference.setSummary(Utils.escapeFormatString(defaultCameraPreference.getEntry()));
		}
		 else {
			defaultCameraPreference.setSummary(R.string.tbl_settings_no_supported_camera_presented);
			defaultCameraPreference.setEnabled(false);
		}
	}
	
	
	private void setupDefaultChannelPreference(BroadcasterSession session) {
		// Without a usable camera the show list is disabled and left unfilled.
		if (!HWDep.isCameraUsable(getAppContext())) {
			defaultShowPreference.setEnabled(false);
			return;
		}

		List<Room> showList = session.getRooms();
		// With a null or empty room list, the preference keeps whatever entries and enabled state
		// it already had.
		if (showList == null || showList.size() == 0) {
			return;
		}

		ArrayList<String> descriptions = new ArrayList<String>(showList.size());
		ArrayList<String> values = new ArrayList<String>(showList.size());

		for (Room show : showList) {
			descriptions.add(show.title);
			values.add(show.channelId);
		}

		defaultShowPreference.setEntries(descriptions.toArray(new String[showList.size()]));
		defaultShowPreference.setEntryValues(values.toArray(new String[showList.size()]));

		Room r = session.getDefaultRoom();
		if (r == null) {
			r = showList.get(0); // select the first one if no valid default
			// settings
		}
		// indexOf gives -1 when the default room's channelId is not in the list, and Math.max
		// turns that into 0, the first show. For example, rooms with ids a and b and a default of
		// c select a.
		int valueIndex = Math.max(values.indexOf(r.channelId), 0);
		defaultShowPreference.setValueIndex(valueIndex);

		defaultShowPreference.setSummary(Utils.escapeFormatString(defaultShowPreference.getEntry()));
		defaultShowPreference.setEnabled(true);
	}

	@Override
	void onLoggedIn() {
		BroadcasterSession session = getSession();
		List<Room> showList = session.getRooms();
		// getRooms must return non-null here, since isEmpty is called on it directly. With no
		// shows, the create-show entry replaces the list; otherwise the list is refilled before it
		// is added back. Removing a preference that is not in the category has no effect, so these
		// calls work from any prior layout.
		if (showList.isEmpty()) {
			defaultSettingsCategory.removePreference(defaultShowNotLoggedInPreference);
			defaultSettingsCategory.removePreference(defaultShowPreference);
			defaultSettingsCategory.addPreference(createShowPreference);
		} else {
			setupDefaultChannelPreference(session);
			defaultSettingsCategory.removePreference(defaultShowNotLoggedInPreference);
			defaultSettingsCategory.removePreference(createShowPreference);
			defaultSettingsCategory.addPreference(defaultShowPreference);
		}
	}

	@Override
	void onLoggedOut() {
		defaultSettingsCategory.removePreference(defaultShowPreference);
		defaultSettingsCategory.removePreference(createShowPreference);
		defaultSettingsCategory.addPreference(defaultShowNotLoggedInPreference);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_CREATE_SHOW:
			switch (resultCode) {
			// Only RESULT_FIRST_USER from create-show does anything: the session is marked for
			// relogin and quickLogin runs on it. Other result codes for this request are ignored.
			case Activity.RESULT_FIRST_USER: {
				final BroadcasterSession session = getSession();
				session.reloginNeeded();
				LoginFragment.quickLogin(session, true);
			}
			break;
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		boolean handled = true;

		// A key outside LocalPreferenceKey yields null, and the click is reported as unhandled.
		final LocalPreferenceKey localPreferenceKey = Enums.getEnum(preference.getKey(), LocalPreferenceKey.class, null);
		if (localPreferenceKey == LocalPreferenceKey.default_show_not_logged_in) {
			// This entry is shown only in the logged-out layout, so a logged-in session here fails
			// the assertion.
			Assert.assertTrue(getSession().getLoginStatus() != LoginStatus.LoggedIn);
			LoginFragment.showInstance(getFragmentManager(), getResources().getString(R.string.tbl_logindlg_usermessage_please_sign_in), false);
		}
		 else if (localPreferenceKey == LocalPreferenceKey.create_show) {
			final CreateShowFragment createShowFragment = CreateShowFragment.showInstance(getFragmentManager());
			// Setting the target makes the dialog's result reach onActivityResult with
			// REQUEST_CODE_CREATE_SHOW.
			createShowFragment.setTargetFragment(this, REQUEST_CODE_CREATE_SHOW);
		}
		 else {
			handled = false;
		}

		return handled;
	}

	/**
	 * No state is saved or restored: getState returns null and setState ignores its argument.
	 */
	@Override
	public void setState(InstanceState instanceState) {
	}

	@Override
	public InstanceState getState() {
		return null;
	}
}
