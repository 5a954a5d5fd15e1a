package tv.velbedex.controller;

import android.content.Context;

import tv.velbedex.loginmodule.VelbedexSession;

/**
 * Supplies the Context and VelbedexSession, and starts login, for whoever holds this parent; a
 * carousel also hands out its auto advancer, which a banner's buttons stop while pressed.
 */
public interface RemindControllerParent {
	public Context getContext();
	public VelbedexSession getSession();
	public void doLogin();
	public StartStopTask getAutoAdvancer();
}
