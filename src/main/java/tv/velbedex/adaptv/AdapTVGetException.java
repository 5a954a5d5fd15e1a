/*
 * Checked exception carrying an ErrorCode; COMMUNICATION_ERROR is the only code defined.
 */
package tv.velbedex.adaptv;

public class AdapTVGetException extends Exception {

    enum ErrorCode {
        COMMUNICATION_ERROR,
    }
    public ErrorCode errorCode;


    public AdapTVGetException(ErrorCode ec) {
        super();
        errorCode = ec;
    }
}
