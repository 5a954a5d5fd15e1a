/*
 * Ties a property-session id to an activity's lifecycle: a fresh random UUID on first creation,
 * the saved id after recreation, and deletion of the store's properties once the activity
 * finishes.
 */
package tv.velbedex.objects.data.property;

import android.os.Bundle;

import java.util.UUID;

import javax.annotation.Nullable;

import tv.velbedex.velbedex.DI;

public class PropertyActivityDelegate
{
    private static final String SESSION_UUID = "SessionUuidKey";
    private String sessionUuid;

    public String onCreate(Bundle savedInstanceState)
    {
        if (savedInstanceState == null) {
            sessionUuid = UUID.randomUUID().toString();
        } else {
            sessionUuid = savedInstanceState.getString(SESSION_UUID);
        }
        return sessionUuid;
    }

    public void onSaveInstanceState(Bundle outState)
    {
        outState.putString(SESSION_UUID, sessionUuid);
    }

    public void onDestroy(boolean isFinishing)
    {
        if (isFinishing) {
            DI.getComponent().propertyStore().deleteProperties(sessionUuid);
            sessionUuid = null;
        }
    }

    @Nullable
    public String getSessionUuid()
    {
        return sessionUuid;
    }
}
