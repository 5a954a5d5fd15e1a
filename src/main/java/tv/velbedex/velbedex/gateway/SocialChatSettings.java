package tv.velbedex.velbedex.gateway;

/**
 * Holds prefix and suffix strings used to format chat messages.
 */
public final class SocialChatSettings {

	/**
	 * prefix string
	 */
	public String prefix;
	/**
	 * suffix string
	 */
	public String suffix;
	
	public SocialChatSettings() {
	}
	
	public SocialChatSettings(String prefix, String suffix) {
		this.prefix = prefix;
		this.suffix = suffix;
	}
	
	/**
	 * Copy constructor; shares both strings and throws NullPointerException for a null argument.
	 */
	public SocialChatSettings(SocialChatSettings socialChatSettings) {
		this(socialChatSettings.prefix, socialChatSettings.suffix);
	}
}
