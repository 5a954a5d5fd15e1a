package com.belrafen.settings;

public interface GlobalControlProvider
{
	/**
	 * Returns the control synchronously; isDelayed() tells whether a stored value or a dispatch
	 * supplies it.
	 */
	GlobalControl getControl();
	
	/**
	 * Delivers the GlobalControl to the given listener.
	 */
	void getControl(GlobalControlListener listener);
	
	/**
	 * Dispatches an update of the control.
	 */
	void refresh();
	
	/**
	 * Supports a subscription registry to be used if necessary
	 */
	void registerListener(GlobalControlListener globalControlListener);
	/**
	 * Pass the same instance that was given to registerListener.
	 */
	void unregisterListener(GlobalControlListener globalControlListener);
	
	/**
	 * Returns true when the call depends on a dispatch rather than returning a stored GlobalControl.
	 */
	boolean isDelayed();
	
	void saveControl(GlobalControl globalControl);
	

}
