/*
 * Holds one chat message as immutable fields: sender name, text, a timestamp and a moderator flag.
 * Equality and hashing use all four fields, and null name or text values are allowed.
 */
package tv.velbedex.android.chat2;

class ChatMessage {
    final String name;
    final String message;
    /**
     * Held in seconds; the adapter multiplies it by 1000 before showing it.
     */
    final long date;
    final boolean isModerator;

    ChatMessage(String name, String message, long date, boolean isModerator) {
        this.name = name;
        this.message = message;
        this.date = date;
        this.isModerator = isModerator;
    }

    /**
     * Two messages are equal only when name, text, timestamp and moderator flag all match. Two
     * null names or texts count as equal.
     */
    @Override public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;

        ChatMessage that = (ChatMessage)o;

        if(date != that.date) return false;
        if(isModerator != that.isModerator) return false;
        if(name != null ? !name.equals(that.name) : that.name != null) return false;
        return message != null ? message.equals(that.message) : that.message == null;

    }

    @Override public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (message != null ? message.hashCode() : 0);
        // The high and low halves of the 64-bit timestamp are folded together with XOR so that
        // both affect the int hash.
        result = 31 * result + (int)(date ^ (date >>> 32));
        result = 31 * result + (isModerator ? 1 : 0);
        return result;
    }

    @Override public String toString() {
        return "ChatMessage{" +
                "name='" + name + '\'' +
                ", message='" + message + '\'' +
                ", date=" + date +
                ", isModerator=" + isModerator +
                '}';
    }
}
