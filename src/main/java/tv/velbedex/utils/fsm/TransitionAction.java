/*
 * Callback a transition runs between onExit and onEnter, given the parameter passed to applyEvent.
 */
package tv.velbedex.utils.fsm;

public interface TransitionAction<ActionParamT>
{
	void accept(final ActionParamT param);
}
