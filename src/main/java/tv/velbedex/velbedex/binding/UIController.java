package tv.velbedex.velbedex.binding;

import android.os.Handler;
import android.view.View;

/**
 * Defines the controller base class living in the UI thread.
 */
public abstract class UIController<T> extends ControllerBase<T> {

	/**
	 * The root view.
	 * This is the control root which is embedded into the activity. Descendants should derive from it.
	 */
	protected View rootView;

	/**
	 * Handler to sign events to owner
	 */
	private Handler uievent;

	/**
	 * Default ctor
	 */
	public UIController() {}

	/**
	 * Set the root view
	 * @param rootView The root view
	 */
	public void setRootView(View rootView) {
		this.rootView = rootView;
	}

	/**
	 * Sets the event listener
	 * @param uievent Event target
	 */
	@SuppressWarnings("unused")
	public void setEventListener(Handler uievent) {
		this.uievent = uievent;
	}

	/**
	 * Can be used to notify the event listener about the action of the control
	 * @param what What type of event
	 * @param data [optional] Needed data
	 */
	protected void UIEventNotify(int what, Object ... data) {
		// Throws NullPointerException if setEventListener() was never called. The varargs array
		// itself becomes Message.obj, so the receiver must cast obj to Object[].
		this.uievent.sendMessage(this.uievent.obtainMessage(what, data));
	}
}
