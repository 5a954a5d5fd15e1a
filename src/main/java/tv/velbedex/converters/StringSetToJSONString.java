/*
 * Writes a set of strings as a JSON array string and reads one back as an immutable set. Reading
 * is lenient: null, empty or unparsable text yields an empty set, and entries for which optString
 * returns null are left out.
 */
package tv.velbedex.converters;

import com.google.common.base.Converter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StringSetToJSONString extends Converter<Set<String>, String> {
    
private final static Logger logger = LoggerFactory.getLogger(StringSetToJSONString.class);



@Override
protected String doForward(final Set<String> strings) {
    JSONArray json = new JSONArray();
    for (String s : strings) {
        json.put(s);
    }
    
    return json.toString();
}

@Override
protected Set<String> doBackward(final String jsonString) {
    List<String> strings = new ArrayList<String>();
    if (!Strings.isNullOrEmpty(jsonString)) {
        JSONArray json = toJsonArray(jsonString);
        
        for (int i = 0, n = json.length(); i < n; ++i) {
            String s = json.optString(i, null);
            if (s != null) {
                strings.add(s);
            }
        }
    }
    // copyOf drops duplicates and keeps first-seen order, so ["a","b","a"] becomes {a, b}.
    return ImmutableSet.copyOf(strings);
}

private JSONArray toJsonArray(String s) {
    JSONArray array;
    try {
        array = new JSONArray(s);
    } catch (JSONException e) {
        logger.error("Could not parse as json array: \"{}\"", s, e);
        // Falling back to an empty array lets doBackward return an empty set instead of failing.
        array = new JSONArray();
    }
    return array;
}
}
