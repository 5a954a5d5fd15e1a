/*
 * Copies broadcaster settings from a BroadcasterSession into one SharedPreferences editor. Each
 * save method returns the same editor, so the calls chain, and nothing is written to storage until
 * commit() runs.
 */
package tv.velbedex.velbedex;

import android.content.SharedPreferences;

import quince.Optional;

import velbedex.bc.camera.CameraType;

public class BroadcasterSettingsEditor {

	private final SharedPreferences.Editor editor;
	private final BroadcasterSession session;

	BroadcasterSettingsEditor(SharedPreferences preferences, BroadcasterSession session) {
		this.session = session;
		this.editor = preferences.edit();
	}

	void commit() {
		this.editor.commit();
	}

	BroadcasterSettingsEditor saveDefaultCamera() {
		Optional<CameraType> chatPreferences = session.getDefaultCamera();
		// When no default camera is present, null is put under the key, which SharedPreferences
		// treats the same as removing that key.
		editor.putString(BroadcasterSession.SettingsKey.DEFAULT_CAMERA.name(), (chatPreferences.isPresent()) ? chatPreferences.get().name() : null);
		return this;
	}

	BroadcasterSettingsEditor saveMuteOnStart() {
		editor.putBoolean("muteOnStart", session.isMuted());
		return this;
	}

	BroadcasterSettingsEditor saveCurrentCamera() {
		editor.putString(BroadcasterSession.SettingsKey.CURRENT_CAMERA.name(), session.getCurrentCamera().name());
		return this;
	}
}
