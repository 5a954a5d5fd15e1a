package tv.velbedex.utils.fsm;

/**
 * Callbacks run under the machine's lock. An exception aborts the transition and is rethrown
 * wrapped.
 */
public interface StateMachineState
{
	/**
	 * Called when this state is entered.
	 */
	void onEnter();

	/**
	 * Called when this state is left.
	 */
	void onExit();
}
