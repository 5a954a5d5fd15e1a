/*
 * Immutable chat entry with the sender name, the text and a time in milliseconds. equals and
 * hashCode cover all three fields and accept null strings, so two entries with the same sender,
 * text and time are equal.
 */
package tv.velbedex.ve.chat;

public class ChatMessage {
	final String name;
	final String message;
	final long date;

	public ChatMessage(String name, String message, long date) {
		this.name = name;
		this.message = message;
		this.date = date;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ChatMessage that = (ChatMessage) o;

		if (date != that.date) return false;
		if (name != null ? !name.equals(that.name) : that.name != null) return false;
		if (message != null ? !message.equals(that.message) : that.message != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = name != null ? name.hashCode() : 0;
		result = 31 * result + (message != null ? message.hashCode() : 0);
		// Folds the 64-bit time into an int by XORing its high and low halves.
		result = 31 * result + (int) (date ^ (date >>> 32));
		return result;
	}

	@Override
	public String toString() {
		return "ChatMessage{" +
				"name='" + name + '\'' +
				", message='" + message + '\'' +
				", date=" + date +
				'}';
	}
}
