/*
 * Common error payload for loaded data, where each constructor fixes the type and which fields are
 * filled. A throwable gives GENERAL with its message and code -1. A response gives HTTP_ERROR with
 * the status code and a null message and exception. A plain message gives GENERAL with code -1 and
 * no exception or response.
 */
package tv.velbedex.ve.objects.data.message;

import retrofit2.Response;

public abstract class BaseError {

    public enum ErrorType {
        GENERAL,
        HTTP_ERROR,
    }

    public final ErrorType type;
    public final String message;
    public final Throwable exception;
    public final int code;
    public final Response response;

    /**
     * The throwable must be non-null, because its message is read at once.
     */
    public BaseError(Throwable exception) {
        this(ErrorType.GENERAL, exception.getMessage(), exception, -1, null);
    }

    public BaseError(Response response) {
        this(ErrorType.HTTP_ERROR, null, null, response.code(), response);
    }

    public BaseError(String message) {
        this(ErrorType.GENERAL, message, null, -1, null);
    }

    private BaseError(ErrorType type, String message, Throwable exception, int code, Response response) {
        this.type = type;
        this.message = message;
        this.exception = exception;
        this.code = code;
        this.response = response;
    }
}
