/*
 * When set, takes each session refresh result in place of direct listener notification.
 */
package tv.velbedex.loginmodule;

public interface PostLoginStatusChangeCallback {
	
	public void doPostLoginStatusChange(LoginStatus newLoginStatus, String refreshedSessionId);	
}
