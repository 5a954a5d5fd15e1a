package tv.velbedex.player.api;

/**
 * Registers callbacks for content descriptive information.
 */
public interface MetaDataListener
{
	/**
	 * Indicates that content metadata is available or has changed.
	 * @param metaData Content descriptor information.
	 */
	void onMetaData(final MetaData metaData);

	/**
	 * Indicates that initial chat and social stream configuration data is available.
	 * @param chatAndSocialStreamData Chat and social stream specific initial configuration settings.
	 */
	void onChatAndSocialStreamData(final ChatAndSocialStreamData chatAndSocialStreamData);

	/**
	 * Indicates that chat and social stream are disabled for the content.
	 */
	void onChatAndSocialStreamDisabled();
}
