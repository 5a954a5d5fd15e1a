/*
 * Checked exception for gateway calls. It holds its own message, a failure kind and, when the
 * gateway sent one, the gateway's error code, and getMessage joins these with the class name.
 */
package tv.velbedex.library.player.impl.gateway;

public class GatewayException extends Exception {

    private final String msg;
    private final GatewayErrorCode errorCode;
    private String responseErrorCode;

    public GatewayException(GatewayErrorCode errorCodeParam) {
        msg = null;
        errorCode = errorCodeParam;
    }

    public GatewayException(String message, GatewayErrorCode errorCodeParam) {
        msg = message;
        errorCode = errorCodeParam;
    }

    public GatewayException(String message, GatewayErrorCode errorCodeParam, Throwable cause, Object... args) {
        super(cause);
        // Here the message is a format pattern: "[%s] Error…" with one method-name argument gives
        // "[that name] Error…".
        msg = String.format(message, args);
        errorCode = errorCodeParam;
    }

    public GatewayException(String message, GatewayErrorCode errorCodeParam, String reponseErrorCodeParam) {
        this.msg = message;
        this.errorCode = errorCodeParam;
        this.responseErrorCode = reponseErrorCodeParam;
    }

    public String getResponseErrorCode() {
        return responseErrorCode;
    }

    @Override
    public String getMessage() {
        // The cause's message is not included. With only a kind given, this gives
        // "[GatewayException] msg: \"null\", code: COMMUNICATION_ERROR, responseErrorCode: null".
        return String.format("[%s] msg: \"%s\", code: %s, responseErrorCode: %s", this.getClass().getSimpleName(), msg, errorCode, responseErrorCode);
    }
}
