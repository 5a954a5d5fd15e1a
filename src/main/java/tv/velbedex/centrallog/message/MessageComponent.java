/*
 * Contract for anything that adds or overwrites fields in a message map.
 */
package tv.velbedex.centrallog.message;

import java.util.Map;

public interface MessageComponent {
    public void process(Map<String, Object> params);
}
