/*
 * Stores a default room as its channel id and resolves the id back by a linear search of the rooms
 * the setting holds at call time, so the result follows later changes to that list.
 */
package tv.velbedex.loginmodule;

import com.google.common.base.Converter;
import com.google.common.collect.ImmutableList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.settings.Setting;

class DefaultRoomConverter extends Converter<Room, String> {

	private static final Logger logger =  LoggerFactory.getLogger(DefaultRoomConverter.class);
	private final Setting<ImmutableList<Room>> rooms;
	
	public DefaultRoomConverter(Setting<ImmutableList<Room>> rooms) {
		this.rooms = rooms;
	}

	@Override
	protected String doForward(Room input) {
		return input != null ? input.channelId : null;
	}

	@Override
	protected Room doBackward(String defaultRoomChannelId) {
		logger.debug("trying to get room for cid: {}", defaultRoomChannelId);
		for(Room room : rooms.get()) {
			// The first room with an equal channel id wins; when none matches the method returns
			// null.
			if(room.channelId.equals(defaultRoomChannelId)) {
				logger.debug("retreived room: {}, {}", room.channelId, room.title);
				return room;
			}
		}
		logger.debug("could not retreive default room");
		return null;
	}
}
