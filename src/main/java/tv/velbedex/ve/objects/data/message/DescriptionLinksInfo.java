/*
 * Wraps a description links holder that is verified non-null at construction, with value equality
 * delegated wholly to that holder. The nested Error can be built from a plain message, a throwable
 * or an HTTP response.
 */
package tv.velbedex.ve.objects.data.message;

import javax.annotation.Nullable;

import quince.Verify;

import retrofit2.Response;

import tv.velbedex.api.data.DescriptionLinksHolder;

public class DescriptionLinksInfo {

    public static class Error extends BaseError {

        public Error(String message) {
            super(message);
        }

        public Error(Throwable exception) {
            super(exception);
        }

        public Error(Response response) {
            super(response);
        }
    }

    public final DescriptionLinksHolder descriptionLinksHolder;

    public DescriptionLinksInfo(DescriptionLinksHolder descriptionLinksHolder) {
        // Verify fails fast on null, which is why equals, hashCode and toString dereference the
        // holder without checks.
        this.descriptionLinksHolder = Verify.verifyNotNull(descriptionLinksHolder);
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        // Requires an exact class match, so a subclass instance never equals a plain instance even
        // with the same holder.
        if (o == null || getClass() != o.getClass()) return false;
        DescriptionLinksInfo that = (DescriptionLinksInfo) o;
        return descriptionLinksHolder.equals(that.descriptionLinksHolder);
    }

    @Override
    public int hashCode() {
        return descriptionLinksHolder.hashCode();
    }

    @Override
    public String toString() {
        return "DescriptionLinksInfo{" +
                "descriptionLinksHolder=" + descriptionLinksHolder +
                '}';
    }
}
