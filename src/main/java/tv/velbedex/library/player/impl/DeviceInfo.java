/*
 * Describes the device for gateway requests with two values: a text of manufacturer, model and
 * Android release, and an id kept in private shared preferences. The id is made once and then read
 * back on later starts, so the same device keeps sending the same id. The @Singleton scope lets an
 * injecting component hand out one shared instance.
 */
package tv.velbedex.library.player.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Strings;

@Singleton
public class DeviceInfo {

    private static final Logger logger = LoggerFactory.getLogger(DeviceInfo.class);

    private static final String KEY_UUID = "UUID";
    private static final String UUID_PREF_NAME = "uuid_pref";
    public final String description;

    public final String uuid;

    @Inject
    public DeviceInfo(Context context) {
        // manufacturer, model and Android release
        description = String.format("%s %s %s", Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE);

        uuid = getUUID(context);
    }

    private String getUUID(Context context) {
        final SharedPreferences preferences = context.getSharedPreferences(UUID_PREF_NAME, Context.MODE_PRIVATE);
        String uuid = preferences.getString(KEY_UUID, null);

        // An empty stored value counts as missing and is replaced, just like a null one.
        if (Strings.isNullOrEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so the new id is returned without waiting for the write.
            preferences.edit().putString(KEY_UUID, uuid).apply();
        }

        return uuid;
    }
}
