/*
 * Receives login status changes with the refreshed session id, which RefreshSession passes as null
 * unless logged in.
 */
package tv.velbedex.loginmodule;

public interface OnLoginStatusChangedListener {
	public void onLoginStatusChanged(LoginStatus loginStatus, String sessionId);
}
