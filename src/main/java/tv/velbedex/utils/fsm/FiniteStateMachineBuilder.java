package tv.velbedex.utils.fsm;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builder function object to build a state machine.
 * 
 * @param <StateT>
 *            State base class type.
 * @param <EventT>
 *            Event base class type.
 * @param <ActionParamT>
 *            Action argument base class type.
 */
public final class FiniteStateMachineBuilder<StateT extends State, EventT, ActionParamT> {

	/** The user defined name of the state machine. */
	private String name;

	/** The user defined state the state machine starts in. */
	private StateT startState;

	/** The user defined state the state machine is in after executing last event. */
	private StateT endState;

	/** The user defined state transitions. */
	private final List<Transition<StateT, EventT, ActionParamT>> transitions
			= new ArrayList<Transition<StateT, EventT, ActionParamT>>();

	/** The user defined states list. */
	private final List<StateT> states = new ArrayList<StateT>();

	/** The user defined optional fallback-transition. */
	private Transition<StateT, EventT, ActionParamT> fallbackTransition;

	/**
	 * This will start the construction of the state machine by giving it an instance name.
	 * This method does not really care about the actual name. It will be used
	 * for logging purposes only.
	 * @param name a unique name.
	 * @return the builder instance.
	 */
	public FiniteStateMachineBuilder<StateT, EventT, ActionParamT> setName(final String name) {
		// The name can be set once and must be set before build().
		Preconditions.checkNotNull(name);
		Preconditions.checkState(this.name == null);
		this.name = name;
		return this;
	}

	/**
	 * Add another state to the state machine instance.
	 * @param state state instance.
	 * @return the builder instance.
	 */
	public FiniteStateMachineBuilder<StateT, EventT, ActionParamT> addState(final StateT state) {
		// The same state may be added more than once. Lookups use contains(), which compares with
		// equals().
		this.states.add(Preconditions.checkNotNull(state));
		return this;
	}

	/**
	 * Set the start state.
	 * @param state state instance.
	 * @return the builder instance.
	 */
	public FiniteStateMachineBuilder<StateT, EventT, ActionParamT> setStartState(final StateT state) {
		// The state must already have been added with addState(). A null state fails here with
		// IllegalArgumentException, because contains(null) finds no added state.
		Preconditions.checkArgument(this.states.contains(state));
		Preconditions.checkState(this.startState == null);
		this.startState = Preconditions.checkNotNull(state);
		return this;
	}

	/**
	 * Set the end state.
	 * @param state state instance.
	 * @return the builder instance.
	 */
	public FiniteStateMachineBuilder<StateT, EventT, ActionParamT> setEndState(final StateT state) {
		Preconditions.checkArgument(this.states.contains(state));
		Preconditions.checkState(this.endState == null);
		this.endState = Preconditions.checkNotNull(state);
		return this;
	}

	/**
	 * Add a transition to the state machine instance.
	 * @param transition transition arg instance.
	 * @return the builder instance.
	 */
	public FiniteStateMachineBuilder<StateT, EventT, ActionParamT> addTransition(final Transition<StateT, EventT, ActionParamT> transition) {
		Preconditions.checkNotNull(transition);
		// A null source is reserved for the fallback transition, which the machine recognises by
		// that null. Registered transitions must therefore name a known source.
		Preconditions.checkArgument(this.states.contains(Preconditions.checkNotNull(transition.source)));
		Preconditions.checkNotNull(transition.event);
		// A null destination means the machine skips onExit and onEnter, so the current state does
		// not change.
		if (transition.destination == null) {
			// A transition without destination must be a NoOpTransition.
			Preconditions.checkArgument(transition instanceof NoOpTransition);

		} else {
			Preconditions.checkArgument(this.states.contains(transition.destination));
		}
		this.transitions.add(transition);
		return this;
	}

	/**
	 * Add a no op transition to the state machine instance.
	 * @param source transition source state.
	 * @param event
	 *            the event to apply.
	 * @return the builder instance.
	 */
	public FiniteStateMachineBuilder<StateT, EventT, ActionParamT> addNoOpTransition(final StateT source, final EventT event) {
		addTransition(new NoOpTransition<StateT, EventT, ActionParamT>(source, event));
		return this;
	}

	/**
	 * Add a transition without action to the state machine instance.
	 * @param source transition source state.
	 * @param event
	 *            the event to apply.
	 * @param destination transition destination state.
	 * @return the builder instance.
	 */
	public FiniteStateMachineBuilder<StateT, EventT, ActionParamT> addTransition(final StateT source, final EventT event, final StateT destination) {
		addTransition(source, event, destination, null);
		return this;
	}

	/**
	 * Add a transition to the state machine instance.
	 * @param source transition source state.
	 * @param event
	 *            the event to apply.
	 * @param destination transition destination state. Allowed to be null!
	 * @param action transition action. Allowed to be null!
	 * @return the builder instance.
	 */
	public FiniteStateMachineBuilder<StateT, EventT, ActionParamT> addTransition(
			final StateT source,
			final EventT event,
			final StateT destination,
			final Action<ActionParamT> action) {
		if (destination == null) {
			// NoOpTransition carries no action, so an action given here would be dropped. It is
			// rejected instead.
			Preconditions.checkArgument(action == null, "The action will not be executed if destination is null!");
			addTransition(new NoOpTransition<StateT, EventT, ActionParamT>(source, event));
		} else {
			addTransition(new Transition<StateT, EventT, ActionParamT>(source, event, destination, action));
		}
		return this;
	}

	/**
	 * Set a fallback transition into the given state.
	 * @param fallbackState fallback state.
	 * @return the builder instance.
	 */
	public FiniteStateMachineBuilder<StateT, EventT, ActionParamT> setFallback(final StateT fallbackState) {
		// When this fallback is applied, the current state is left and fallbackState is entered.
		Preconditions.checkArgument(fallbackState != null);
		Preconditions.checkState(fallbackTransition == null);
		setFallback(fallbackState, null);
		return this;
	}

	/**
	 * Set a fallback transition executing the given action only.
	 * @param fallbackAction transition action.
	 * @return the builder instance.
	 */
	public FiniteStateMachineBuilder<StateT, EventT, ActionParamT> setFallback(final Action<ActionParamT> fallbackAction) {
		Preconditions.checkArgument(fallbackAction != null);
		Preconditions.checkState(fallbackTransition == null);
		// An action-only fallback runs the action and keeps the current state, because there is no
		// destination.
		setFallback(null, fallbackAction);
		return this;
	}

	/**
	 * Set a fallback transition. At least one of the arguments must be non null.
	 * @param fallbackState fallback state. Allowed to be null!
	 * @param fallbackAction transition action. Allowed to be null!
	 * @return the builder instance.
	 */
	public FiniteStateMachineBuilder<StateT, EventT, ActionParamT> setFallback(final StateT fallbackState, final Action<ActionParamT> fallbackAction) {
		Preconditions.checkArgument(fallbackState != null || fallbackAction != null);
		Preconditions.checkArgument(fallbackState == null || this.states.contains(fallbackState));
		Preconditions.checkState(fallbackTransition == null);
		// The null source and event mark this transition as the fallback. It is used only when no
		// registered transition matches.
		this.fallbackTransition = Preconditions.checkNotNull(new Transition<StateT, EventT, ActionParamT>(null, null, fallbackState, fallbackAction));
		return this;
	}

	/**
	 * Create a {@link FiniteStateMachine} instance.
	 * @return state machine instance.
	 */
	public FiniteStateMachine<StateT, EventT, ActionParamT> build() {
		Preconditions.checkState(this.name != null);
		// The start and end state may be the same state.
		Preconditions.checkState(this.startState != null);
		Preconditions.checkState(this.endState != null);

		// This copies the builder's list. Transitions added to this builder after build() are
		// therefore not seen by the machine.
		final List<Transition<StateT, EventT, ActionParamT>> transitions = Collections.unmodifiableList(new ArrayList<>(this.transitions));
		return new FiniteStateMachine<StateT, EventT, ActionParamT>(this.name, this.startState, this.endState, transitions, this.fallbackTransition);
	}


}
