/*
 * Serializable value pairing a content descriptor with an invitation type and an optional
 * password, all in final fields. Equality and hashing cover all three fields, so two holders match
 * only when their passwords also match, and two null passwords count as equal.
 */
package tv.velbedex.player;

import java.io.Serializable;

import javax.annotation.Nullable;

import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.content.ContentType;
import tv.velbedex.library.player.impl.InvitationType;

public class ContentHolder implements Serializable {

    public final ContentDescriptor /*Non Null*/ contentDescriptor;

    public final InvitationType /*Non Null*/ invitationType;

    @Nullable public final String password;

    /**
     * Convenience constructor that builds the descriptor from the type and id, then delegates to
     * the descriptor-based constructor.
     */
    public ContentHolder(ContentType contentType, long contentId, InvitationType invitationType, @Nullable String password) {
        this(new ContentDescriptor(contentType, contentId), invitationType, password);
    }

    public ContentHolder(ContentDescriptor contentDescriptor, InvitationType invitationType, @Nullable String password) {
        this.contentDescriptor = contentDescriptor;
        this.invitationType = invitationType;
        this.password = password;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ContentHolder that = (ContentHolder) o;

        if (!contentDescriptor.equals(that.contentDescriptor)) return false;
        if (invitationType != that.invitationType) return false;
        // Null-safe password comparison, where a null password equals only another null.
        return password != null ? password.equals(that.password) : that.password == null;

    }

    @Override
    public int hashCode() {
        int result = contentDescriptor.hashCode();
        // Standard 31-multiplier mix. A null password adds 0, which keeps it consistent with
        // equals treating two nulls as equal.
        result = 31 * result + invitationType.hashCode();
        result = 31 * result + (password != null ? password.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ContentHolder{" +
                "contentDescriptor=" + contentDescriptor +
                ", invitationType=" + invitationType +
                ", password='" + password + '\'' +
                '}';
    }
}
