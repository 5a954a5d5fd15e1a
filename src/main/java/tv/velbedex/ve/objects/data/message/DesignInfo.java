/*
 * Wraps a loaded channel design holder, stored without a null check. The nested Error is built
 * from a throwable, an HTTP response, or a message such as the one ChannelDesignProperty uses for
 * a design lacking its ui part.
 */
package tv.velbedex.ve.objects.data.message;

import retrofit2.Response;

import tv.velbedex.api.data.design.DesignHolder;

public class DesignInfo {

    public static class Error extends BaseError {
        public Error(Throwable exception) {
            super(exception);
        }

        public Error(Response response) {
            super(response);
        }

        public Error(String message) {
            super(message);
        }
    }

    public final DesignHolder designHolder;

    public DesignInfo(DesignHolder designHolder) {
        this.designHolder = designHolder;
    }

}
