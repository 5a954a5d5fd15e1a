package tv.velbedex.android.chat2;

/**
 * A single string the chat keeps between runs.
 */
public abstract class Chat2Persistance {

    public abstract void write(String value);

    /**
     * @return the last written string, or an empty one when nothing was written yet.
     */
    public abstract String read();
}
