/*
 * Settable property that holds ChatSettings; set passes the value straight to SettableProperty.
 */
package tv.velbedex.ve.chat;

import quince.property.impl.SettableProperty;

public class ChatSettingsProperty extends SettableProperty<ChatSettings> {
	@Override
	public void set(ChatSettings value) {
		super.set(value);
	}
}
