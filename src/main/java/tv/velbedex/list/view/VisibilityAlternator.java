/*
 * Switches a view between a hidden, a true and a false display state.
 */
package tv.velbedex.list.view;

public interface VisibilityAlternator {
	void disableAllState();
	void setTrueState();
	void setFalseState();
}
