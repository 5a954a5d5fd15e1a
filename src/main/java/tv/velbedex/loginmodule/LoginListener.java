/*
 * Callbacks for the outcome of a login: success or cancellation.
 */
package tv.velbedex.loginmodule;

public interface LoginListener {
	public void onLoginSuccess();
	public void onLoginCancel();
}
