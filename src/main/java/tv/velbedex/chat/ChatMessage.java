/*
 * Chat line holding a sender name, text and a time in milliseconds. Its fields are final. Equality
 * compares all three fields and treats two nulls as equal, and hashCode folds the same fields so
 * equal messages hash alike.
 */
package tv.velbedex.chat;

public class ChatMessage {

    final String      name;
    final String      message;
    final long        date;

    public ChatMessage(final String name, final String message, final long date) {
        this.name = name;
        this.message = message;
        this.date = date;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final ChatMessage that = (ChatMessage) o;

        if (date != that.date) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;

        // The double negation returns true when both messages match, including when both are null.
        return !(message != null ? !message.equals(that.message) : that.message != null);
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (message != null ? message.hashCode() : 0);
        // The XOR with the upper half folds all 64 bits of the time into the int hash.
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
