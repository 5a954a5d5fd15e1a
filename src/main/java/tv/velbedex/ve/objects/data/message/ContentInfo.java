/*
 * Serializable result of a content lookup: the loaded content, which must be non-null, plus the
 * password in effect when it was loaded, which may be null.
 */
package tv.velbedex.ve.objects.data.message;

import java.io.Serializable;

import javax.annotation.Nullable;

import quince.Preconditions;

import retrofit2.Response;

import tv.velbedex.ve.content.Content;

public class ContentInfo implements Serializable {

    /**
     * There is no message constructor, so a non-HTTP error here always has a non-null exception.
     */
    public static class Error extends BaseError {

        public Error(Throwable exception) {
            super(exception);
        }

        public Error(Response error) {
            super(error);
        }
    }

    public final Content content;
    @Nullable public final String password;

    public ContentInfo(Content content, @Nullable String password) {
        this.content = Preconditions.checkNotNull(content);
        this.password = password;
    }


}
