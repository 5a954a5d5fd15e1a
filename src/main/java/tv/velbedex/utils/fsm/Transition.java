package tv.velbedex.utils.fsm;

import quince.MoreObjects;

/**
 * Matched by equal() on source and event. The fields are package-private so StateMachine reads
 * them directly.
 */
public class Transition<StateT extends StateMachineState, EventT, ActionParamT>
{
	final StateT source; // the 'null' is a valid value, because of the anyEventTransition
	final EventT event;
	final StateT destination;  // the 'null' is a valid value, performed when you want to just perform an action without change a state
	final TransitionAction<ActionParamT> action; // optional

	public Transition(StateT source, EventT event, StateT destination)
	{
		this(source, event, destination, null);
	}

	public Transition(StateT source,
		EventT event,
		StateT destination,
		TransitionAction<ActionParamT> action)
	{
		this.source = source;
		this.event = event;
		this.destination = destination;
		this.action = action;
	}

	@Override
	public String toString()
	{
		return MoreObjects.toStringHelper(this)
			.add("source", source)
			.add("event", event)
			.add("destination", destination)
			.add("action", action)
			.toString();
	}
}
