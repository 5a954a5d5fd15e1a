/*
 * Holds one chat channel's identity, IRC location, social-stream prefix and suffix, and display
 * data. It moves that data between three forms: a JSON object (asJsonObject and init), an Android
 * Parcel (writeToParcel and readFromParcel, which must keep the same field order) and a copy of a
 * UserChannel. AlwaysAskRoom is a placeholder entry with a fixed channel id, and both parse
 * methods turn that id into null instead of a Room.
 */
package tv.velbedex.loginmodule;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Strings;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.gateway.UserChannel;
import tv.velbedex.kombajn.core.R;

/**
 * Identity is the channelId alone: equals and hashCode ignore every other field, so two rooms with
 * the same id but different titles compare equal.
 */
public class Room implements Parcelable, Serializable {
	private static final String KEY_THUMBNAIL = "thumbnail";
	private static final String KEY_SOCIAL_STREAM_ENABLED = "socialStreamEnabled";
	private static final String KEY_VERIZON_CHANNEL = "isVerizon";
	private static final String KEY_TITLE = "title";
	private static final String KEY_TINY_URL = "tinyUrl";
	private static final String KEY_IRC_SERVER = "ircServer";
	
    private static final Logger logger = LoggerFactory.getLogger(Room.class);
    
    /**
     * Unparcelling goes through parse, so a parcelled always-ask placeholder comes back as null.
     */
    public static final Parcelable.Creator<Room> CREATOR 
    	= new Parcelable.Creator<Room>() {
		public Room[] newArray(int size) {
			return new Room[size];
		}
		
		public Room createFromParcel(Parcel parcel) {
			return Room.parse(parcel);
		}
    };
	
	/**
	 * The string fields default to empty, so a Room built by the protected constructor or from
	 * sparse JSON keeps empty text for whatever was not supplied; thumbnail has no default and
	 * stays null until set.
	 */
	public String channelId = "";
	public String ircRoomName = "";
	public String twitterSuffix = "";
	public String twitterPrefix = "";
	public String tinyUrl = "";
	public String ircServer = "";
	public String title = "";
	public boolean socialStreamEnabled;
	public boolean isVerizon;
	public String thumbnail;
    
    private Room(Parcel parcel) {
        readFromParcel(parcel);
    }

    /**
     * Used by AlwaysAskRoom. Fields not passed in keep their defaults: empty strings, false, and a
     * null thumbnail.
     */
    protected Room(String channelId, String title, String ircRoomName, String ircServer) {
    	this.channelId = channelId;
    	this.ircRoomName = ircRoomName;
    	this.ircServer = ircServer;
    	this.title = title;
    }

    private Room(JSONObject room) {
    	init(room);
    }

	public Room(UserChannel userChannel) {
		channelId = userChannel.channelId;
		ircRoomName = userChannel.ircRoomName;
		title = userChannel.title;
		ircServer = userChannel.ircServer;
		tinyUrl = userChannel.tinyUrl;
		twitterPrefix = userChannel.socialStreamPrefix;
		twitterSuffix = userChannel.socialStreamSuffix;
		socialStreamEnabled = userChannel.socialStreamEnabled;
		isVerizon = userChannel.isVerizon;
		thumbnail = userChannel.thumbnail;
	}

	public static class AlwaysAskRoom extends Room {
		private static final String DUMMY_CHANNEL_CODE = "#Always ask#";

		public AlwaysAskRoom(Context context) {
			super(DUMMY_CHANNEL_CODE, context.getString(R.string.always_ask_lbl), "always_ask", null);
		}
	}

	/**
	 * Any JSON error inside init is logged, not thrown, so a partly filled Room can be returned
	 * here.
	 */
	public static final Room parse(JSONObject json) {
		Room room = new Room(json);

		if(AlwaysAskRoom.DUMMY_CHANNEL_CODE.equals(room.channelId)) {
			room = null;
		}

		return room;
	}

	public static final Room parse(Parcel parcel) {
		Room room = new Room(parcel);

		if(AlwaysAskRoom.DUMMY_CHANNEL_CODE.equals(room.channelId)) {
			room = null;
		}

		return room;
	}

	/**
	 * channelId, tinyUrl and title are required, and getString throws if any is missing. Because
	 * fields are assigned in order, a missing title leaves channelId and tinyUrl set while every
	 * later field keeps its default. Optional string keys are skipped when absent or JSON null,
	 * which keeps the empty default; the booleans fall back to false and thumbnail to an empty
	 * string.
	 */
	private void init(JSONObject room) {
		try {
			channelId = room.getString("channelId");
			tinyUrl = room.getString(KEY_TINY_URL);
			title = room.getString(KEY_TITLE);

			if(!room.isNull("twitterPrefix"))
				twitterPrefix = room.getString("twitterPrefix");				
			if(!room.isNull("twitterSuffix")) 
				twitterSuffix = room.getString("twitterSuffix");
			// The JSON key channelName feeds ircRoomName, and asJsonObject writes it back under
			// the same key.
			if(!room.isNull("channelName"))
				ircRoomName = room.getString("channelName");
			if(!room.isNull(KEY_IRC_SERVER))
				ircServer = room.getString(KEY_IRC_SERVER);
			socialStreamEnabled = room.optBoolean(KEY_SOCIAL_STREAM_ENABLED);
			isVerizon = room.optBoolean(KEY_VERIZON_CHANNEL);
			thumbnail = room.optString(KEY_THUMBNAIL);
			
		} catch (JSONException e) {
			logger.error("error reading JSONObject", e);
		}
	}

	/**
	 * Uses the same keys that init reads, so this output can be passed back to parse.
	 */
	public JSONObject asJsonObject() {
		JSONObject ret = new JSONObject();

		try {
			ret.put("channelId", channelId);
			ret.put("channelName", ircRoomName);
			ret.put("twitterSuffix", twitterSuffix);
			ret.put("twitterPrefix", twitterPrefix);
			ret.put(KEY_TINY_URL, tinyUrl);
			ret.put(KEY_IRC_SERVER, ircServer);
			ret.put(KEY_TITLE, title);
			ret.put(KEY_SOCIAL_STREAM_ENABLED, socialStreamEnabled);
			ret.put(KEY_VERIZON_CHANNEL, isVerizon);
			ret.put(KEY_THUMBNAIL, thumbnail);
		} catch (JSONException e) {
            logger.error("error generating JSONObject", e);
		}

		return ret;
	}

	public int describeContents() {
		return 0;
	}
	
	public void writeToParcel(Parcel dest, int flags) {
	    dest.writeString(channelId);
	    dest.writeString(ircRoomName);
		// Writes a null string into the third slot, which readFromParcel reads and discards at the
		// same position. The read order must mirror this write order exactly, or every later field
		// shifts.
		dest.writeString(null);
	    dest.writeString(twitterSuffix);
	    dest.writeString(twitterPrefix);
	    dest.writeString(tinyUrl);
	    dest.writeString(ircServer);
	    dest.writeString(title);
	    // Booleans travel as ints, 1 for true and 0 for false; reading treats any non-zero value
	    // as true.
	    dest.writeInt(socialStreamEnabled ? 1 : 0);
	    dest.writeInt(isVerizon ? 1 : 0);
	    dest.writeString(thumbnail);
	}
	
	private void readFromParcel(Parcel src) {
		channelId = src.readString();
		ircRoomName = src.readString();
		src.readString();
		twitterSuffix = src.readString();
		twitterPrefix = src.readString();
		tinyUrl = src.readString();
		ircServer = src.readString();
		title = src.readString();
		socialStreamEnabled = src.readInt() != 0;
		isVerizon = src.readInt() != 0;
		thumbnail = src.readString();
	}

	/**
	 * Chat needs both a server and a room name. The always-ask placeholder has a null server, so
	 * it reports false.
	 */
	public boolean isChatEnabled() {
		return !Strings.isNullOrEmpty(ircServer) && !Strings.isNullOrEmpty(ircRoomName);
	}

	@Override
	public boolean equals(Object o) {
		return o == this || (o instanceof Room && channelId.equals(((Room)o).channelId));
	}

	@Override
	public int hashCode() {
		return channelId.hashCode();
	}

	@Override
	public String toString() {
		// tinyUrl and the social-stream prefix and suffix are left out of the text.
		return String.format("Room(%s, %s, %s, %s, %s, %s, %s)", channelId, title, ircRoomName, ircServer, socialStreamEnabled, isVerizon, thumbnail);
	}
}
