package tv.velbedex.common;

import android.os.Bundle;

import java.io.Serializable;

import quince.Preconditions;

/** This class can be used to hold and handle the state of any UI component and restore it in its original form
 * through the component's onCreate(Bundle) and save this object through the component's onSaveInstanceState(Bundle)
 */
public abstract class InstanceStateHandler implements Serializable {

	public InstanceStateHandler restoreInstanceState(Bundle savedInstanceState) {
		Preconditions.checkNotNull(savedInstanceState);
		// The key is the runtime class name, so restore only finds state saved by the same
		// concrete subclass. Returns null when nothing was saved.
		return (InstanceStateHandler) savedInstanceState.getSerializable(getClass().getName());
	}

	public void saveInstanceState(Bundle outState) {
		Preconditions.checkNotNull(outState);
		outState.putSerializable(getClass().getName(), this);
	}

}
