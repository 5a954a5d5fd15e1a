/*
 * Value object for the outcome of querying one content item: a state, the descriptor that was
 * queried, and an optional lock. Equality and hashing cover all three fields, so two identical
 * outcomes compare equal and hash alike.
 */
package tv.velbedex.objects.data.message;

import java.io.Serializable;

import javax.annotation.Nullable;

import tv.velbedex.api.data.lock.Lock;
import tv.velbedex.content.ContentDescriptor;

public class ContentQueryInfo implements Serializable {

    public enum State {
        Ok, PasswordLock, NoSuchContent, TransientError, PermanentError
    }

    public final State state;
    public final ContentDescriptor contentDescriptor;
    /**
     * Null unless a lock is passed in; equals and hashCode both handle a null lock explicitly.
     */
    @Nullable public final Lock lock;

    public ContentQueryInfo(State state, ContentDescriptor contentDescriptor, @Nullable Lock lock) {
        this.state = state;
        this.contentDescriptor = contentDescriptor;
        this.lock = lock;
    }


    @Override public boolean equals(@Nullable Object obj)
    {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        ContentQueryInfo that = (ContentQueryInfo) obj;

        if (state != that.state) return false;
        // The descriptor is dereferenced without a null check, so equals and hashCode expect it to
        // be non-null.
        if (!contentDescriptor.equals(that.contentDescriptor)) return false;
        return lock != null ? lock.equals(that.lock) : that.lock == null;
    }

    @Override public int hashCode()
    {
        int result = state.hashCode();
        // Standard 31-multiplier combination of the fields, with a null lock contributing 0.
        result = 31 * result + contentDescriptor.hashCode();
        result = 31 * result + (lock != null ? lock.hashCode() : 0);
        return result;
    }

    @Override public String toString() {
        return "ContentQueryInfo{" +
                "state=" + state +
                ", contentDescriptor=" + contentDescriptor +
                ", lock=" + lock +
                '}';
    }
}
