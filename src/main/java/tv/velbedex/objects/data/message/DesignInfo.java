/*
 * Message carrying a loaded channel UI design. Its Error comes from an exception, an HTTP
 * response, or a validation message, such as the one ChannelDesignProperty raises for a design
 * without ui.
 */
package tv.velbedex.objects.data.message;

import retrofit2.Response;

import tv.velbedex.api.data.design.DesignHolder;

public class DesignInfo {
    public final DesignHolder designHolder;

    public DesignInfo(DesignHolder designHolder) {
        this.designHolder = designHolder;
    }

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
}
