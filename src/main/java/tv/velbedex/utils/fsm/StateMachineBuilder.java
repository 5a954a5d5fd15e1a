/*
 * Collects states, transitions, a name, an initial and a final state, and an optional default
 * transition. Each is checked against the states added so far, then build hands them to a new
 * StateMachine. States must be added before any setter or transition that refers to them. The
 * name, initial state, final state and default transition can each be set once, and build requires
 * the first three.
 */
package tv.velbedex.utils.fsm;

import static quince.Preconditions.checkArgument;
import static quince.Preconditions.checkNotNull;
import static quince.Preconditions.checkState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class StateMachineBuilder<StateT extends StateMachineState, EventT, ActionParamT>
{
	private String name;
	private StateT initialState;
	private StateT finalState;
	private final List<Transition<StateT, EventT, ActionParamT>> transitions = new ArrayList<>();
	/**
	 * Used only for contains checks by equals. Duplicates are allowed, and null never gets in.
	 */
	private final List<StateT> states = new ArrayList<>();
	private Transition<StateT, EventT, ActionParamT> defaultTransition;

	public final StateMachineBuilder<StateT, EventT, ActionParamT> setName(final String name)
	{
		checkNotNull(name);
		checkState(this.name == null);
		this.name = name;
		return this;
	}

	public final StateMachineBuilder<StateT, EventT, ActionParamT> addState(final StateT state)
	{
		states.add(checkNotNull(state));
		return this;
	}

	public final StateMachineBuilder<StateT, EventT, ActionParamT> setInitialState(final StateT state)
	{
		// Null fails here as an argument error, before checkNotNull, since the list holds no null.
		checkArgument(states.contains(state));
		checkState(initialState == null);
		initialState = checkNotNull(state);
		return this;
	}

	public final StateMachineBuilder<StateT, EventT, ActionParamT> setFinalState(final StateT state)
	{
		checkArgument(states.contains(state));
		checkState(finalState == null);
		finalState = checkNotNull(state);
		return this;
	}

	public final StateMachineBuilder<StateT, EventT, ActionParamT> addTransition(final Transition<StateT, EventT, ActionParamT> transition)
	{
		checkNotNull(transition);
		// Only the default transition may have a null source, and setDefaultTransition creates it
		// rather than this method.
		checkArgument(states.contains(checkNotNull(transition.source)));
		checkNotNull(transition.event);
		// A null destination is accepted only from EventOnlyTransition, so a plain Transition with
		// no destination but an action is rejected.
		if (transition.destination == null)
			checkArgument(transition instanceof EventOnlyTransition);
		else
			checkArgument(states.contains(transition.destination));
		transitions.add(transition);
		return this;
	}

	public final StateMachineBuilder<StateT, EventT, ActionParamT> addEventOnlyTransition(final StateT source, final EventT event)
	{
		addTransition(new EventOnlyTransition<StateT, EventT, ActionParamT>(source, event));
		return this;
	}

	public final StateMachineBuilder<StateT, EventT, ActionParamT> addTransition(final StateT source, final EventT event, final StateT destination)
	{
		return addTransitionWithAction(source, event, destination, null);
	}

	public final StateMachineBuilder<StateT, EventT, ActionParamT> addTransitionWithAction(
			final StateT source,
			final EventT event,
			final StateT destination,
			final TransitionAction<ActionParamT> action)
	{
		// Without a destination the event becomes an EventOnlyTransition, which carries no action,
		// so any given action is refused.
		if (destination == null)
		{
			checkArgument(action == null, "The action will not be executed if destination is null!");
			addTransition(new EventOnlyTransition<StateT, EventT, ActionParamT>(source, event));
		}
		else
			addTransition(new Transition<StateT, EventT, ActionParamT>(source, event, destination, action));
		return this;
	}

	/**
	 * Default transition that moves to destination without running an action.
	 */
	public final StateMachineBuilder<StateT, EventT, ActionParamT> addAnyEventTransition(StateT destination)
	{
		checkArgument(destination != null);  // because it does nothing
		checkState(defaultTransition == null);
		setDefaultTransition(destination, null);
		return this;
	}

	/**
	 * Default transition that runs the action and keeps the current state.
	 */
	public final StateMachineBuilder<StateT, EventT, ActionParamT> addActionOnlyTransition(TransitionAction<ActionParamT> action)
	{
		checkArgument(action != null);  // because it does nothing
		checkState(defaultTransition == null);
		setDefaultTransition(null, action);
		return this;
	}

	public final StateMachineBuilder<StateT, EventT, ActionParamT> setDefaultTransition(
		StateT destination, TransitionAction<ActionParamT> action)
	{
		// Example: (null, action) gives an action-only default, (S2, null) sends every unmatched
		// event to S2, and (null, null) is refused.
		checkArgument(destination != null || action != null);  // because it does nothing
		checkArgument(destination == null || states.contains(destination));
		checkState(defaultTransition == null);
		// Source and event are both null; processEvent uses this for any event that no transition
		// matches.
		defaultTransition = checkNotNull(new Transition<>(null, null, destination, action));
		return this;
	}

	public final StateMachine<StateT, EventT, ActionParamT> build()
	{
		checkState(name != null);
		checkState(initialState != null);
		checkState(finalState != null);
		// This is a read-only copy of the builder's list, so later addTransition calls do not show
		// through it.
		final List<Transition<StateT, EventT, ActionParamT>> transitions = Collections.unmodifiableList(new ArrayList<>(this.transitions));
		// defaultTransition may be null, in which case an event with no matching transition fails
		// the check in processEvent.
		return new StateMachine<StateT, EventT, ActionParamT>(name, initialState, finalState, transitions, defaultTransition);
	}
}
