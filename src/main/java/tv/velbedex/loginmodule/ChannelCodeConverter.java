/*
 * Converts between a user channel and its channel code. Forward gives the channel's code, or null
 * for a null channel. Backward searches the list currently held by the channel setting and gives
 * the first channel with that code, or null when none matches.
 */
package tv.velbedex.loginmodule;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Converter;

import tv.velbedex.ve.remoteservice.data.RemoteUser;
import tv.velbedex.settings.Setting;

class ChannelCodeConverter extends Converter {

	private static final Logger log = LoggerFactory.getLogger(ChannelCodeConverter.class);

	private final Setting<List<RemoteUser.UserChannel>> channelSetting;

	ChannelCodeConverter(Setting<List<RemoteUser.UserChannel>> channelSetting) {
		this.channelSetting = channelSetting;
	}

	protected String toChannelCode(RemoteUser.UserChannel userChannel) {
		return userChannel != null ? userChannel.channelCode : null;
	}

	protected RemoteUser.UserChannel findChannelByCode(String channelCode) {
		// @formatter:off
		List<RemoteUser.UserChannel> channels = channelSetting.get();
		// Linear scan of the setting's current list, read anew on each call; a null code never
		// matches, because equals is called on each channel's own code.
		for (RemoteUser.UserChannel channel : channels) {
			if (channel.channelCode.equals(channelCode)) {
				return channel;
			}
		}
		return null;
		// @formatter:on
	}

	@Override
	protected Object doForward(Object userChannel) {
		return toChannelCode((RemoteUser.UserChannel) userChannel);
	}

	@Override
	protected Object doBackward(Object code) {
		return findChannelByCode((String) code);
	}
}
