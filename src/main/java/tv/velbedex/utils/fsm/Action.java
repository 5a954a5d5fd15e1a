package tv.velbedex.utils.fsm;

/**
 * FSM Action.
 */
public interface Action<T> extends TransitionAction<T> {
	

	/**
	 * Method to execute the action associated with a transition.
	 * The action will be executed after: {@link State#onExit()} of the source
	 * state but before {@link State#onEnter()} of the destination state.
	 * 
	 * @param parameter
	 *            the action parameter
	 */
	void apply(T parameter);

	/**
	 * Transitions run their action through accept.
	 */
	@Override
	default void accept(T parameter) {
		apply(parameter);
	}


}
