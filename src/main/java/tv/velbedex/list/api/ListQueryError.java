/*
 * Describes a failed list query as either a thrown exception or an HTTP response, with type
 * telling which field is set and the other left null.
 */
package tv.velbedex.list.api;

import quince.Preconditions;

import retrofit2.Response;

public class ListQueryError {

    public enum ErrorType {
        Exception,
        Response

    }

    public final ErrorType type;

    public final Throwable exception;
    public final Response response;

    public ListQueryError(Throwable exception) {
        this(ErrorType.Exception, Preconditions.checkNotNull(exception), null);
    }

    public ListQueryError(Response response) {
        this(ErrorType.Response, null, Preconditions.checkNotNull(response));
    }

    private ListQueryError(ErrorType type, Throwable exception, Response response) {
        this.type = type;
        this.exception = exception;
        this.response = response;
    }
}
