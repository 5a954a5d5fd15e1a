/*
 * Reads paging links from the objects named previous, actual and next, each of which carries an
 * href string, and builds a MediaPager of URLs from them. A missing link object becomes a null
 * URL. A malformed href aborts the whole parse with a JsonParseException.
 */
package tv.velbedex.api.deserializer;

import com.google.gson.JsonParseException;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;

import tv.velbedex.api.data.media.MediaPager;

public class MediaPagerDeserializer implements JsonDeserializer<MediaPager>
{
    @Override
    public MediaPager deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
    {
        JsonObject ex = json.getAsJsonObject();
        // getAsJsonObject returns null when the member is absent, and the null checks below rely
        // on that.
        JsonObject prev = ex.getAsJsonObject("previous");
        JsonObject cur = ex.getAsJsonObject("actual");
        JsonObject next = ex.getAsJsonObject("next");
        
        // An object that is present must have an href member, or get returns null and getAsString
        // fails.
        URL previousUrl = ( prev != null ) ? convertToURL( prev.get("href").getAsString()) : null;
        URL actualUrl = ( cur != null ) ? convertToURL( cur.get("href").getAsString()) : null;
        URL nextUrl = ( next != null ) ? convertToURL( next.get("href").getAsString()) : null;
        
        return new MediaPager(previousUrl, actualUrl, nextUrl);
    }
    
    /**
     * Wraps MalformedURLException as a JsonParseException with the original as its cause, so Gson
     * reports it as a parse error.
     */
    private URL convertToURL(String href)
    {
        try
        {
            return new URL(href);
        }
        catch ( MalformedURLException e )
        {
            throw new JsonParseException("Failed to parse URL",e);
        }
    }

}
