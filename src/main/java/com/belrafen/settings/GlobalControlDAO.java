/*
 * Reads and saves a GlobalControl either through a given Context or locally, without one.
 */
package com.belrafen.settings;

import android.content.Context;

public interface GlobalControlDAO
{
	GlobalControl get(Context context);
	GlobalControl getLocal();
	void save(Context context, GlobalControl globalControl);
	void saveLocal(GlobalControl globalControl);

}
