package tv.velbedex.library.player.data.searchparams;

import com.google.common.base.MoreObjects;

import tv.velbedex.library.player.data.ListOrder;

/**
 * Parameters for getting the logged in user's videos
 */
@SuppressWarnings("serial")
public class MyVideosListParameters extends SearchParameters<ListOrder.MyVideos> {

	/**
	 * Id of the user's channel whose videos are listed; null lists the videos of every channel of
	 * the user.
	 */
	public Integer channel;

	@Override
	public final Type getType() {
		return Type.MyVideos;
	}

	@Override
	public int hashCode() {
		return super.hashCode() * 31 + (channel == null ? 0 : channel.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		// super.equals already rejects null and other classes.
		if (!super.equals(obj)) return false;
		MyVideosListParameters other = (MyVideosListParameters) obj;
		return channel == null ? other.channel == null : channel.equals(other.channel);
	}

	@Override
	protected MoreObjects.ToStringHelper toStringHelper() {
		return super.toStringHelper().add("channel", channel);
	}
}
