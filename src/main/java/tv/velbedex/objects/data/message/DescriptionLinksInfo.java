/*
 * Immutable message wrapping a non-null DescriptionLinksHolder. Equality, hashing and text form
 * all delegate to the holder. Its Error can also be built from a plain message string.
 */
package tv.velbedex.objects.data.message;

import javax.annotation.Nullable;

import quince.Verify;

import retrofit2.Response;

import tv.velbedex.api.data.DescriptionLinksHolder;

public class DescriptionLinksInfo {
    public final DescriptionLinksHolder descriptionLinksHolder;

    public DescriptionLinksInfo(DescriptionLinksHolder descriptionLinksHolder) {
        // Verify rejects a null holder here, which lets equals and hashCode dereference it without
        // checks.
        this.descriptionLinksHolder = Verify.verifyNotNull(descriptionLinksHolder);
    }

    @Override
    public boolean equals(@Nullable Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DescriptionLinksInfo that = (DescriptionLinksInfo) o;

        return descriptionLinksHolder.equals(that.descriptionLinksHolder);
    }

    @Override
    public int hashCode()
    {
        return descriptionLinksHolder.hashCode();
    }

    @Override public String toString() {
        return "DescriptionLinksInfo{" +
                "descriptionLinksHolder=" + descriptionLinksHolder +
                '}';
    }

    public static class Error extends BaseError {
        public Error(Throwable exception) {
            super(exception);
        }

        public Error(Response response) {
            super(response);
        }

        /**
         * Message-only errors are GENERAL, with no exception and a code of -1.
         */
        public Error(String message) {
            super(message);
        }
    }
}
