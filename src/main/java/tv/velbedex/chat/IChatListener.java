/*
 * Callback that receives chat settings in one call: availability and permission flags plus the IRC
 * host, port, channel and nickname.
 */
package tv.velbedex.chat;

public interface IChatListener {

	public abstract void chatData(boolean activeChatEnabled,
								  boolean isChatAppropriate,
								  boolean isUserAuthentic,
								  String ircChatHost,
								  String ircChatPort,
								  String ircChatChannel,
								  String nickname);

}
