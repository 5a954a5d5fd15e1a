/*
 * Turns a list of user channels into one encrypted string and back. Forward writes each channel as
 * a JSON object under fixed keys, serialises the array and passes the text through the cipher
 * converter. Backward decrypts with the converter's reverse, parses the array and rebuilds each
 * channel. A null list encodes to null, and text that does not parse as a JSON array decodes to
 * null. An entry that cannot be read, or that carries the marker id, becomes a null element and
 * stays in the list.
 */
package tv.velbedex.loginmodule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Converter;

import tv.velbedex.converter.StringCryptoConverter;
import tv.velbedex.ve.remoteservice.data.RemoteUser;

class ChannelListConverter extends Converter {

	private static final Logger log = LoggerFactory.getLogger(ChannelListConverter.class);

	private static final String channelIdKey = "channelId";
	private static final String channelNameKey = "channelName";
	/**
	 * An entry whose id equals this marker decodes to a null element instead of a channel.
	 */
	private static final String alwaysAskMarker = "#Always ask#";

	private static final String twitterPrefixKey = "twitterPrefix";
	private static final String twitterSuffixKey = "twitterSuffix";

	private static final String tinyUrlKey = "tinyUrl";
	private static final String ircServerKey = "ircServer";
	private static final String titleKey = "title";
	private static final String socialStreamKey = "socialStreamEnabled";
	private static final String thumbnailKey = "thumbnail";

	private final StringCryptoConverter cipherConverter;

	ChannelListConverter(StringCryptoConverter cipherConverter) {
		this.cipherConverter = cipherConverter;
	}

	protected String encodeChannels(List<RemoteUser.UserChannel> channels) {
		if (channels != null) {
			JSONArray array = new JSONArray();
			for (RemoteUser.UserChannel channel : channels) {
				array.put(channelToJson(channel));
			}
			// The whole JSON text is encrypted as one string, so decoding must decrypt it before
			// any parsing.
			return (String) cipherConverter.convert(array.toString());
		} else {
			log.error("Could not encrypt null list..");
			return null;
		}
	}

	protected List<RemoteUser.UserChannel> decodeChannels(String encodedChannels) {
		// Undoes the encryption of encodeChannels; if the decrypted text is not a JSON array, the
		// JSONException below is caught and null is returned.
		String channels = (String) cipherConverter.reverse().convert(encodedChannels);
		List<RemoteUser.UserChannel> list = null;
		try {
			ArrayList<RemoteUser.UserChannel> decodedRooms = new ArrayList<RemoteUser.UserChannel>();
			JSONArray array = new JSONArray(channels);
			for (int i = 0, n = array.length(); i < n; i++) {
				JSONObject jsonObject = array.getJSONObject(i);
				RemoteUser.UserChannel room = jsonToChannel(jsonObject);
				// The element may be null, from the marker or from an unreadable entry, and is
				// still added, so the decoded list keeps the positions of the encoded one.
				decodedRooms.add(room);
			}
			// The result cannot be modified, so callers must copy it before changing it.
			list = Collections.unmodifiableList(new ArrayList<RemoteUser.UserChannel>(decodedRooms));
		} catch (JSONException e) {
			log.error("Could not parse Room", e);
		}
		return list;
	}

	private JSONObject channelToJson(RemoteUser.UserChannel channel) {
		JSONObject jsonObject = new JSONObject();
		try {
			// org.json removes a key when put is given null, so a null field is simply absent in
			// the output; the reader below treats missing optional keys as null.
			jsonObject.put(channelIdKey, channel.channelCode);
			jsonObject.put(channelNameKey, channel.ircRoomName);
			// socialChatSettings must be non-null; a NullPointerException here is not a
			// JSONException and is not caught.
			jsonObject.put(twitterPrefixKey, channel.socialChatSettings.prefix);
			jsonObject.put(twitterSuffixKey, channel.socialChatSettings.suffix);
			jsonObject.put(tinyUrlKey, channel.tinyUrl);
			jsonObject.put(ircServerKey, channel.ircServer);
			jsonObject.put(titleKey, channel.title);
			jsonObject.put(socialStreamKey, channel.socialStreamEnabled);
			jsonObject.put(thumbnailKey, channel.thumbnail);
		} catch (JSONException e) {
			log.error("error generating JSONObject", e);
		}
		return jsonObject;
	}

	private RemoteUser.UserChannel jsonToChannel(JSONObject jsonObject) {
		try {
			// Id, tiny URL and title are required: a missing key throws, and the catch below turns
			// the whole entry into null.
			String identifier = jsonObject.getString(channelIdKey);
			if (alwaysAskMarker.equals(identifier))
				return null;
			String tinyUrl = jsonObject.getString(tinyUrlKey);
			String title = jsonObject.getString(titleKey);
			// isNull is true for both a missing key and a JSON null, so these optional fields come
			// back as null instead of throwing.
			String twitterPrefix = jsonObject.isNull(twitterPrefixKey) ? null : jsonObject.getString(twitterPrefixKey);
			String twitterSuffix = jsonObject.isNull(twitterSuffixKey) ? null : jsonObject.getString(twitterSuffixKey);
			String channelName = jsonObject.isNull(channelNameKey) ? null : jsonObject.getString(channelNameKey);
			String ircServer = jsonObject.isNull(ircServerKey) ? null : jsonObject.getString(ircServerKey);
			// Missing keys give defaults here: false for the flag and an empty string, not null,
			// for the thumbnail.
			boolean socialStreamEnabled = jsonObject.optBoolean(socialStreamKey);
			String thumbnail = jsonObject.optString(thumbnailKey);

			RemoteUser.UserChannel channel =
					new RemoteUser.UserChannel(identifier, channelName, tinyUrl, ircServer, title, socialStreamEnabled, new RemoteUser.SocialChatSettings(twitterPrefix,
							twitterSuffix), thumbnail);
			return channel;
		} catch (JSONException e) {
			log.error("error reading JSONObject", e);
			return null;
		}
	}

	@Override
	protected Object doForward(Object channels) {
		// Unchecked cast; the forward input must be a list of UserChannel.
		return encodeChannels((List<RemoteUser.UserChannel>) channels);
	}

	@Override
	protected Object doBackward(Object encodedChannels) {
		return decodeChannels((String) encodedChannels);
	}
}
