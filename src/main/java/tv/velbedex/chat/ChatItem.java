/*
 * Holds one chat message for display: its text, stored as plain text after HTML parsing, plus
 * time, sender id, sender name, image link and which chat networks it arrived through. Network
 * membership is a flag map that starts with every network set to false and only ever turns flags
 * on.
 */
package tv.velbedex.chat;

import android.text.Html;

import java.util.HashMap;

/**
 * Chat item model class.
 * Represents a single chat item with various information about the messsage.
 *
 */
public class ChatItem {

    private String message = "";
    private Long time = 0L;
    private Long uid = 0L;
    private String name = "";
    private String imageLink = "";
    private final HashMap<ChatNetworks, Boolean> networks = new HashMap<ChatNetworks, Boolean>();

    /**
     * Seeding every enum constant with false lets getNetwork return false for networks never added
     * instead of looking up a missing entry.
     */
    public ChatItem()
    {
      for (ChatNetworks network : ChatNetworks.values())
      {
          this.networks.put(network, false);
      }
    }

    public void setMessage(final String message)
    {
        // Html.fromHtml parses the markup, so tags are dropped and entities such as &amp; become
        // their characters; getMessage returns only this plain text.
        this.message = Html.fromHtml(message).toString();
    }

    public String getMessage()
    {
        return this.message;
    }

    public void setImageLink(final String imageLink)
    {
        this.imageLink = imageLink;
    }

    public String getImageLink(){
      return this.imageLink;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public Long getTimeInSecs() {
        return this.time;
    }

    public void setUID(final Long uid) {
        this.uid = uid;
    }

    public Long getUID() {
        return this.uid;
    }

    public boolean getNetwork(ChatNetworks network) {
        // The stored Boolean is unboxed, so a null network, which has no entry, throws here.
        return this.networks.get(network);
    }

    public void addNetwork(ChatNetworks network) {
        this.networks.put(network, true);
    }

    public void setName(final String fullName) {

        this.name = fullName;
    }

    public String getName() {
        return this.name;
    }
}
