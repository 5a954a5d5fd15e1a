/*
 * Lists the chat networks, each with a numeric id and a lowercase string key, and maps keys back
 * to constants through a static table. The table is filled once, after all constants exist, and
 * lookups by unmatched keys fall back to UNKNOWN.
 */
package tv.velbedex.chat;

import java.util.HashMap;

public enum ChatNetworks {

	  UNKNOWN       (-1, null),
	  IRC      (0,  "irc"),
	  TWITTER  (1,  "twitter"),
	  FACEBOOK (2,  "facebook"),
	  MYSPACE  (3,  "myspace"),
	  AIM      (4,  "aim"),
	  YOUTUBE  (5,  "youtbe"),
	  OPENID   (6,  "openid");

	/**
	 * An unmapped name makes keyMap.get return null, so reading id throws rather than returning
	 * UNKNOWN's -1.
	 */
	public static final int getId(String name) { return keyMap.get(name).id;}
    public static final String getName(ChatNetworks network) { return network.key;}

    public final int id;
    public final String key;
    ChatNetworks(int id, String key) {
        this.id = id;
        this.key = key;
    }
    
    ChatNetworks(String iId) {
        key = iId;
        id = getId(key);
    }
    
    private static final HashMap<String, ChatNetworks> keyMap =
    		new HashMap<String, ChatNetworks>();

    public static ChatNetworks get(String iKey) {
        ChatNetworks network = keyMap.get(iKey);
        if (network == null) {
            return UNKNOWN;
        } else {
            return network;
        }
    }

    static {
        for(ChatNetworks c : ChatNetworks.values()) {
            keyMap.put(c.key, c);
        }
    }
}
