/*
 * Login states; Unknown means no definite answer yet, such as after an HTTP error.
 */
package tv.velbedex.loginmodule;

public enum LoginStatus {
    Unknown,
    NotLoggedIn,
    LoggedIn;
}
