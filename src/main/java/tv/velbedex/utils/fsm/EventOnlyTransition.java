/*
 * Transition with no destination and no action, so a matching event is accepted but changes
 * nothing.
 */
package tv.velbedex.utils.fsm;

public class EventOnlyTransition<StateT extends StateMachineState, EventT, ActionParamT> extends Transition<StateT, EventT, ActionParamT>
{
	public EventOnlyTransition(StateT source, EventT event)
	{
		super(source, event, null);
	}
}
