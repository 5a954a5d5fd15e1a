/*
 * Builds a LockHolder from the "locks" member of a JSON object, mapping each lock name to a Lock
 * instance. A missing member yields null, an array yields a holder with no locks, and an object is
 * walked key by key. Any other JSON shape raises JsonParseException, and names that are not
 * LockName constants collapse into a single unsupportedLock entry.
 */
package tv.velbedex.api.deserializer;

import com.google.gson.JsonParseException;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import tv.velbedex.api.data.lock.Lock;
import tv.velbedex.api.data.lock.LockHolder;
import tv.velbedex.api.data.lock.LockName;

public class LockHolderDeserializer implements JsonDeserializer<LockHolder>
{
    @Override
    public LockHolder deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    {
        // The element must be a JSON object, or getAsJsonObject throws before the locks member is
        // read.
        JsonElement lockArrayOrObject = json.getAsJsonObject().get("locks");
        Map<LockName, Lock> locks = new HashMap<LockName, Lock>();

        if (lockArrayOrObject == null)
        {
            return null;
        }
        else if (lockArrayOrObject instanceof JsonArray)
        {
            // do nothing, returning LockHolder with empty lock Map
        }
        else if (lockArrayOrObject instanceof JsonObject)
        {
            // Keys are matched against the LockName constants by exact name. Several unknown keys
            // all write the same unsupportedLock slot, so at most one UnsupportedLock is stored.
            for (Map.Entry<String, JsonElement> e : lockArrayOrObject.getAsJsonObject().entrySet())
            {
                try
                {
                    LockName key = LockName.valueOf(e.getKey());

                    // Only password and unsupportedLock add entries; any other LockName constant
                    // is accepted but adds nothing to the map.
                    switch (key)
                    {
                    case password:
                        locks.put(LockName.password, new Lock.PasswordLock());
                        break;
                    case unsupportedLock:
                        putUnsupportedLock(locks);
                        break;
                    }
                }
                catch (IllegalArgumentException err)
                {
                    // valueOf throws IllegalArgumentException for a name such as "foo". Such a
                    // name is recorded as unsupported instead of failing the whole parse.
                    putUnsupportedLock(locks);
                }
            }
        }
        else
        {
            throw new JsonParseException("Expected 'locks' to be JsonObject or JsonArray");
        }

        return new LockHolder(locks);
    }

    private static void putUnsupportedLock(final Map<LockName, Lock> locks)
    {
        locks.put(LockName.unsupportedLock, new Lock.UnsupportedLock());
    }

}
