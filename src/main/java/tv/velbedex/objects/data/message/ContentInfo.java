/*
 * Serializable result of loading content, pairing it with the optional password it was loaded
 * under. The nested Error covers exception and HTTP failures.
 */
package tv.velbedex.objects.data.message;

import java.io.Serializable;

import javax.annotation.Nullable;

import quince.Preconditions;

import retrofit2.Response;

import tv.velbedex.content.Content;

public class ContentInfo implements Serializable {
    public final Content content;
    @Nullable public final String password;

    public ContentInfo(Content content, @Nullable String password) {
        // A null content fails at construction, so readers of this field never need a null check.
        this.content = Preconditions.checkNotNull(content);
        this.password = password;
    }


    public static class Error extends BaseError {
        public Error(Throwable exception) {
            super(exception);
        }

        public Error(Response response) {
            super(response);
        }
    }
}
