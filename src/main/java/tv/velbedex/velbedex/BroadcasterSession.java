/*
 * Extends the login session with broadcaster settings kept in the app's default SharedPreferences:
 * the mute-on-start flag, the current camera and the default camera. The constructor loads all
 * three, then registers the session as a listener. After that, changes to the two camera keys
 * reload those fields, while the mute flag is read only at start. Setters update the field and
 * then commit through BroadcasterSettingsEditor. Share choices are not stored here; they are read
 * from and written to facebookHelper.
 */
package tv.velbedex.velbedex;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Optional;

import tv.velbedex.android.client.HWDep;
import tv.velbedex.loginmodule.LoginSettings;
import tv.velbedex.loginmodule.VelbedexSession;
import tv.velbedex.objects.data.property.PropertyStore;

import velbedex.bc.camera.CameraType;

public class BroadcasterSession extends VelbedexSession implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final Logger LOG = LoggerFactory.getLogger(BroadcasterSession.class);

    /**
     * Each constant's name() is the preference key itself. Renaming a constant orphans the value
     * stored under the old name, and the listener stops matching it.
     */
    public enum SettingsKey {
        SHARE_FACEBOOK_CHECKED,
        @Deprecated
        SHARE_FACEBOOK_ENABLED,
        @Deprecated
        SHARE_YOUTUBE_CHECKED,
        @Deprecated
        SHARE_YOUTUBE_ENABLED,
        CURRENT_CAMERA,
        DEFAULT_CAMERA,
        SHARE_TWITTER_CHECKED
    }

    /**
     * Where a recording or broadcast is shared, as offered and as chosen. The Facebook choice is
     * kept by the facebook helper; YouTube is not offered any more.
     */
    public static class ShareUploadData implements Cloneable {
        public boolean velbedexEnabled = true;
        public boolean velbedexChecked = true;
        public boolean facebookEnabled;
        public boolean facebookChecked;
        public boolean youtubeEnabled;
        public boolean youtubeChecked;
        public boolean saveAsDefaults;
        public String errorMessageFacebook;
        public String errorMessageTwitter;
        public String errorMessageYoutube;

        @Override
        public ShareUploadData clone() {
            try {
                // Object.clone copies the fields one by one, and all of them are booleans or
                // Strings, so the copy shares nothing mutable with the original. The catch cannot
                // run because the class implements Cloneable.
                return (ShareUploadData) super.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static final String MUTE_ON_START_KEY = "muteOnStart";

    private boolean muted;

    private Optional<CameraType> defaultCamera;

    private CameraType currentCamera;

    private SharedPreferences sharedPreferences;

    @Inject
    public BroadcasterSession(Context context, LoginSettings loginSettings, PropertyStore propertyStore) {
        super(context, loginSettings, propertyStore);
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        sharedPreferences = preferences;
        loadSettings(preferences);
        // Android holds preference listeners weakly, so this one fires only while the session is
        // referenced elsewhere.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    public CameraType getCurrentCamera() {
        return currentCamera;
    }

    public void setCurrentCamera(CameraType cameraType) {
        currentCamera = cameraType;
    }

    private static <E extends Enum<E>> E getEnumPreference(SharedPreferences preferences, String key,
                                                           Class<E> enumClass, E defaultValue) {
        // Returns defaultValue when the key is absent or holds a string that names no constant of
        // enumClass. In the second case the error is logged along with the exception.
        E value = defaultValue;
        String valueStr = preferences.getString(key, null);
        if (valueStr != null) {
            try {
                value = Enum.valueOf(enumClass, valueStr);
            } catch (IllegalArgumentException e) {
                LOG.error("setting '{}' contains invalid value: {}", key, valueStr, e);
            }
        }
        return value;
    }

    protected void loadSettings(SharedPreferences preferences) {
        loadMuteOnStart(preferences);
        loadCurrentCamera(preferences);
        loadDefaultCamera(preferences);
    }

    private void loadMuteOnStart(SharedPreferences preferences) {
        muted = preferences.getBoolean(MUTE_ON_START_KEY, false);
    }

    private void loadCurrentCamera(SharedPreferences preferences) {
        // Unlike loadDefaultCamera, this calls CameraType.valueOf directly. A stored name that is
        // not a CameraType constant throws IllegalArgumentException, and the camera is not checked
        // against the supported list.
        currentCamera = CameraType.valueOf(preferences.getString(SettingsKey.CURRENT_CAMERA.name(), CameraType.DEFAULT.name()));
    }

    private void loadDefaultCamera(SharedPreferences preferences) {
        defaultCamera = resolveCamera(getEnumPreference(preferences, SettingsKey.DEFAULT_CAMERA.name(), CameraType.class, CameraType.DEFAULT));
    }

    private tv.velbedex.velbedex.BroadcasterSettingsEditor createPreferenceWriter() {
            return new tv.velbedex.velbedex.BroadcasterSettingsEditor(sharedPreferences, this);
    }

    /**
     * Facebook is offered while connected, and checked when the user shares there.
     */
    public ShareUploadData getShareUploadData() {
        ShareUploadData data = new ShareUploadData();
        data.facebookEnabled = facebookHelper.isConnected();
        data.facebookChecked = facebookHelper.isSharing();
        return data;
    }

    public void setShareUploadData(ShareUploadData data) {
        // Only facebookChecked is applied; every other field of data is ignored.
        facebookHelper.setSharing(data.facebookChecked);
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
        // The field is set before the save. commit writes synchronously, and because the mute key
        // is not a SettingsKey, the listener does not reload it.
        createPreferenceWriter().saveMuteOnStart().commit();
    }

    public boolean isMuted() {
        return muted;
    }

    // Falls back to the default camera, then to the first supported one.
    private Optional<CameraType> resolveCamera(CameraType preferredCamera){
        List<CameraType> supportedCameras = HWDep.getCameraTypes();

        final Optional<CameraType> result;

        // For example, with supported cameras [DEFAULT] and a preferred camera not in that list,
        // the second branch gives DEFAULT. With an empty list the result is absent, and an error
        // is logged only if the hardware still reports a usable camera.
        if (supportedCameras.contains(preferredCamera )) {
            result = Optional.fromNullable(preferredCamera );
        } else if (supportedCameras.contains(CameraType.DEFAULT)) {
            result = Optional.fromNullable(CameraType.DEFAULT);
        } else if (!supportedCameras.isEmpty()) {
            result = Optional.fromNullable(supportedCameras.get(0));
        } else {
            if (HWDep.isCameraUsable(context)) {
                LOG.error("Camera is available but no supported camera?");
            }
            result = Optional.absent();
        }
        return result;
    }

    public void setDefaultCamera(CameraType cameraType) {
        // The stored default is the resolved camera, which may differ from the one requested, and
        // it is absent when the device lists no cameras.
        defaultCamera = resolveCamera(cameraType);
        // The commit notifies this session's listener, which reloads DEFAULT_CAMERA from
        // preferences and resolves it again.
        createPreferenceWriter().saveDefaultCamera().commit();
    }

    public Optional<CameraType> getDefaultCamera() {
        return defaultCamera;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        SettingsKey settingsKey = null;
        try {
            // Keys outside SettingsKey, such as the mute key, make valueOf throw. The catch leaves
            // settingsKey null, so those keys are skipped.
            settingsKey = SettingsKey.valueOf(key);
        } catch (IllegalArgumentException ignored) {
        }
        if (settingsKey != null) {
            // Only the two camera keys cause a reload; share keys match a constant but pass
            // through the switch untouched.
            switch (settingsKey) {
                case CURRENT_CAMERA:
                    loadCurrentCamera(sharedPreferences);
                    break;
                case DEFAULT_CAMERA:
                    loadDefaultCamera(sharedPreferences);
                    break;
            }
        }
    }
}
