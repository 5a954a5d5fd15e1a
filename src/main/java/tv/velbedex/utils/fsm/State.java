package tv.velbedex.utils.fsm;

/**
 * State of a {@link FiniteStateMachine}.
 */
public interface State extends StateMachineState {

	/**
	 * This method will be called when the state machine enters this state.
	 */
	void onEnter();

	/**
	 * This method will be called when the state machine leaves this state.
	 */
	void onExit();

}
