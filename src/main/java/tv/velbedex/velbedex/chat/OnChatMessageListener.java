/*
 * Callback interface that delivers chat events: message batches or single messages, deletions by
 * message id or by a map of user ids, ignored users, and IRC connection errors.
 */
package tv.velbedex.velbedex.chat;

import java.util.HashMap;
import java.util.List;

public interface OnChatMessageListener {
  
  public void onChatMessages(List<ChatMessageListItemData> pChatMessages);
  public void onChatMessage(ChatMessageListItemData pChatMessage);
  public void onChatMessageToDelete(String pMessageId);
  public void onChatMessagesToDelete(HashMap<String, Long> pDeletedUserIds);
  public void onChatIgnoredUsers(HashMap<String, Long> pIgnoredUsernames);
  public void onChatIgnoredUser(String pUsername);
  public void onIRCConnectionError();

}
