/*
 * Callback through which a GlobalControl is handed to whoever asked for it.
 */
package com.belrafen.settings;

public interface GlobalControlListener
{
	void callback(GlobalControl globalControl);
}
