/*
 * Common reply shape: a success flag plus an error code and message, left null when the JSON has
 * none.
 */
package velbedex.bc.rgw;

public class RgwResponse {

    public boolean success;
    public ErrorObject error;

    public static class ErrorObject {

        public String code;
        public String message;
    }
}
