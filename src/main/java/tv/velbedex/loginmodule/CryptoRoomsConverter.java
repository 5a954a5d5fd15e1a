/*
 * Turns a list of rooms into a JSON array of each room's asJsonObject() form and encrypts its text
 * with the CryptoConverter; the reverse decrypts, parses every array element with Room.parse and
 * returns an immutable list in the same order.
 */
package tv.velbedex.loginmodule;

import com.google.common.base.Converter;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.converters.CryptoConverter;

class CryptoRoomsConverter extends Converter<ImmutableList<Room>, String> {
	
	private static final Logger logger = LoggerFactory.getLogger(CryptoRoomsConverter.class);
	private final CryptoConverter cryptoConverter;
	
	public CryptoRoomsConverter(CryptoConverter cryptoConverter) {
		this.cryptoConverter = cryptoConverter;
	}

	@Override
	protected String doForward(ImmutableList<Room> input) {
		// A null list is logged and becomes a null string rather than an exception.
		if(input != null) {
			JSONArray jsonShows = new JSONArray();
			for (Room currShow : input) {
			    jsonShows.put(currShow.asJsonObject());
			}
			return cryptoConverter.convert(jsonShows.toString());
		} else {
			logger.error("Could not encrypt null list..");
			return null;
		}
	}

	@Override
	protected ImmutableList<Room> doBackward(String input) {
		String deCrypted = cryptoConverter.reverse().convert(input);
		try {
			ArrayList<Room> rooms = new ArrayList<Room>();
			JSONArray jsonRooms = new JSONArray(deCrypted);
			for(int i=0, roomCount=jsonRooms.length(); i<roomCount; i++) {
				rooms.add(Room.parse(jsonRooms.getJSONObject(i)));
			}
			return ImmutableList.copyOf(rooms);
		} catch (JSONException e) {
			// A JSONException while parsing the array or any element yields null, so callers never
			// get a partial list.
			logger.error("Could not parse Room", e);
			return null;
		}
	}
}
