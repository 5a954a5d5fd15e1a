/*
 * Immutable summary of whether a piece of content can be played: a State, the descriptor it refers
 * to, and an optional lock. Value equality over all three fields lets observers compare successive
 * results.
 */
package tv.velbedex.ve.objects.data.message;

import java.io.Serializable;

import javax.annotation.Nullable;

import tv.velbedex.api.data.lock.Lock;
import tv.velbedex.ums.api.ContentDescriptor;

public class ContentQueryInfo implements Serializable {

    /**
     * ContentQueryInfoProperty maps 5xx and 408 responses and non-HTTP failures to TransientError,
     * 404 to NoSuchContent, and other HTTP failures to PermanentError.
     */
    public enum State {
        Ok,
        PasswordLock,
        NoSuchContent,
        TransientError,
        PermanentError,
    }

    public final State state;
    public final ContentDescriptor contentDescriptor;
    @Nullable
    public final Lock lock;

    public ContentQueryInfo(State state, ContentDescriptor content, @Nullable Lock lock) {
        this.state = state;
        this.contentDescriptor = content;
        this.lock = lock;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ContentQueryInfo that = (ContentQueryInfo) o;
        if (state != that.state) return false;
        if (!contentDescriptor.equals(that.contentDescriptor)) return false;
        // A null lock equals only another null lock.
        return lock != null ? lock.equals(that.lock) : that.lock == null;
    }

    @Override
    public int hashCode() {
        int result = state.hashCode();
        result = 31 * result + contentDescriptor.hashCode();
        // Standard 31-multiplier combination; a null lock contributes 0, matching the null
        // handling in equals.
        result = 31 * result + (lock != null ? lock.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ContentQueryInfo{" +
                "state=" + state +
                ", contentDescriptor=" + contentDescriptor +
                ", lock=" + lock +
                '}';
    }
}
