/*
 * Base for error payloads, built from one of three sources: a thrown exception, a plain message,
 * or a non-successful HTTP response. Each public constructor fills only the fields for its own
 * case through the private constructor. The rest stay null, and code stays -1 for GENERAL errors.
 */
package tv.velbedex.objects.data.message;

import retrofit2.Response;

public abstract class BaseError {

    public enum ErrorType {GENERAL, HTTP_ERROR}

    public final ErrorType type;
    public final String message;
    public final Throwable exception;
    /**
     * HTTP status taken from the response for HTTP_ERROR, and -1 for every GENERAL error.
     */
    public final int code;
    public final Response response;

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
