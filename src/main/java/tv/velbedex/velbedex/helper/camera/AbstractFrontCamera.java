/*
 * Base for front camera probes; subclasses cache isLoadable's answer in initialized and loadable.
 */
package tv.velbedex.velbedex.helper.camera;

import android.hardware.Camera;

public abstract class AbstractFrontCamera {
	protected boolean initialized = false;
	protected boolean loadable = false;
	
	public abstract boolean isLoadable();
	public abstract Camera getFrontCamera();
}
