package tv.velbedex.utils.fsm;

/**
 * Transition without destination state and without action; applying it
 * leaves the current state unchanged.
 * @param <StateT>
 *            State base class type.
 * @param <EventT>
 *            Event base class type.
 * @param <ActionParamT>
 *            Action argument base class type.
 */
public class NoOpTransition<StateT extends State, EventT, ActionParamT> extends Transition<StateT, EventT, ActionParamT> {
	/**
	 * Create noop-transition.
	 * @param source transition source state.
	 * @param event transition event.
	 */
	public NoOpTransition(final StateT source, final EventT event) {
		// With a null destination and no action, applying this transition consumes the event
		// without calling onExit, onEnter or any action.
		super(source, event, null);
	}
}
