/*
 * Runs a finite state machine. applyEvent finds the single transition whose source equals the
 * current state and whose event equals the given event, or else uses the optional default
 * transition. It then calls the old state's onExit, the transition's action and the new state's
 * onEnter. The applying flag marks a running transition, and callbacks can queue one follow-up
 * event through applyDeferred, which applyEvent drains in a loop before returning. start must come
 * before applyEvent, because executeTransition calls equals on the current state, and stop is
 * allowed only from the final state.
 */
package tv.velbedex.utils.fsm;

import static quince.Objects.equal;
import static quince.Preconditions.checkNotNull;
import static quince.Preconditions.checkState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Not reentrant. Events raised from onEnter, onExit or an action must go through applyDeferred,
 * and only one can be pending at a time. All public methods lock on the machine.
 */
public final class StateMachine<StateT extends StateMachineState, EventT, ActionParamT>
{
	private static final Logger LOG = LoggerFactory.getLogger(StateMachine.class);

	/**
	 * Null before start, after stop, and between onExit and onEnter of a state-changing
	 * transition. enterState and leaveState are the only writers.
	 */
	private StateT currentState;
	/**
	 * True only inside processEvent. applyEvent refuses to begin while it is set, and
	 * applyDeferred requires it; this is how calls made from callbacks are told apart.
	 */
	private boolean applying;
	/**
	 * Holds at most one event queued by applyDeferred. applyEvent clears it together with
	 * deferredParam before processing it.
	 */
	private EventT deferredEvent;
	private ActionParamT deferredParam;

	private final String name;
	private final StateT initialState;
	private final StateT finalState;
	private final List<Transition<StateT, EventT, ActionParamT>> transitions;
	private final Transition<StateT, EventT, ActionParamT> defaultTransition;

	StateMachine(final String name,
		final StateT initialState,
		final StateT finalState,
		final List<Transition<StateT, EventT, ActionParamT>> transitions,
		final Transition<StateT, EventT, ActionParamT> defaultTransition)
	{
		// The identity hash keeps machines built with the same name apart in log lines, e.g.
		// "player-460141958".
		this.name = String.format("%s-%d", name, System.identityHashCode(this));
		this.initialState = initialState;
		this.finalState = finalState;
		this.transitions = transitions;
		this.defaultTransition = defaultTransition;
	}

	/**
	 * Allowed only while no state is current, so a stopped machine can be started again. If
	 * onEnter throws, currentState stays null and start may be retried.
	 */
	public synchronized StateT start()
	{
		checkState(currentState == null);
		enterState(initialState);
		return currentState;
	}

	public synchronized void stop()
	{
		// equal is null-safe, so stopping a machine that was never started fails here rather than
		// in onExit.
		checkState(equal(currentState, finalState));
		// leaveState clears currentState, which also keeps finalize from logging.
		leaveState(currentState);
	}

	public synchronized StateT getCurrentState()
	{
		return currentState;
	}

	/**
	 * Returns the state after the last processed event, including any deferred follow-ups.
	 */
	public synchronized StateT applyEvent(final EventT event, final ActionParamT actionData)
	{
		checkNotNull(event);
		checkState(!applying, "You are applying an event from State.onEnter(), State.onExit() or Transition.action.apply(). Use applyDeferred() in these cases");

		// Example: in state A, event X leads to B and B.onEnter defers Y. processEvent returns B,
		// then the loop processes Y from B and returns Y's resulting state.
		StateT retState = processEvent(event, actionData);
		while (deferredEvent != null)
		{
			final EventT e = deferredEvent;
			final ActionParamT ad = deferredParam;
			// Both fields are cleared before processing because this event's callbacks may call
			// applyDeferred again, which demands that they be null.
			deferredEvent = null;
			deferredParam = null;
			retState = processEvent(e, ad);
		}
		return retState;
	}

	/**
	 * Java monitors are reentrant, so a callback on the thread already inside applyEvent can take
	 * this lock. The queued event runs only after the current transition finishes.
	 */
	public synchronized void applyDeferred(final EventT event, final ActionParamT actionData)
	{
		checkNotNull(event);
		checkState(applying);
		// A second deferral during the same transition fails here instead of overwriting the
		// first.
		checkState(deferredEvent == null);
		checkState(deferredParam == null);
		deferredEvent = event;
		deferredParam = actionData;
	}

	/**
	 * Runs during garbage collection and only logs: a machine dropped while still in a state
	 * leaves an error line with its name.
	 */
	@Override
	protected final void finalize() throws Throwable
	{
		super.finalize();
		if (currentState != null)
			LOG.error("{}: State machine was not stopped! Currently in state:{}", name, currentState);
	}

	/**
	 * Linear scan keeping the transitions whose source equals the given state by null-safe
	 * equality. The result is read-only.
	 */
	private Collection<Transition<StateT, EventT, ActionParamT>> filterBySource(final Collection<Transition<StateT, EventT, ActionParamT>> input, final StateT source)
	{
		final List<Transition<StateT, EventT, ActionParamT>> output = new ArrayList<>();
		for (final Transition<StateT, EventT, ActionParamT> tr : input)
		{
			if (equal(tr.source, source))
				output.add(tr);
		}
		return Collections.unmodifiableList(output);
	}

	/**
	 * Same scan as filterBySource, matching on the event instead.
	 */
	private Collection<Transition<StateT, EventT, ActionParamT>> filterByEvent(final Collection<Transition<StateT, EventT, ActionParamT>> input, final EventT event)
	{
		final List<Transition<StateT, EventT, ActionParamT>> output = new ArrayList<>();
		for (final Transition<StateT, EventT, ActionParamT> tr : input)
		{
			if (equal(tr.event, event))
				output.add(tr);
		}
		return Collections.unmodifiableList(output);
	}

	private StateT processEvent(final EventT event, final ActionParamT actionData)
	{
		checkState(!applying);
		// The try/finally resets the flag even when a callback throws, so a later applyEvent is
		// not refused.
		applying = true;
		try
		{

		// Filtering by source and then by event leaves only the transitions declared for the pair
		// of current state and event.
		final Collection<Transition<StateT, EventT, ActionParamT>> possiblyTransitions = filterByEvent(filterBySource(transitions, currentState), event);
		if (possiblyTransitions.isEmpty())
		{
			checkState(defaultTransition != null);  // no valid transition nor any any_event fallback
			executeTransition(defaultTransition, actionData);
		}
		else
		{
			// The builder accepts several transitions with the same source and event. Such a pair
			// fails only here, when its event arrives.
			checkState(possiblyTransitions.size() == 1);
			executeTransition(possiblyTransitions.iterator().next(), actionData);
		}
		}
		finally
		{
			applying = false;
		}
		// This is the destination, or the unchanged state for a transition without one.
		return currentState;
	}

	private static boolean hasNoSource(final Transition<?, ?, ?> transition)
	{
		return transition.source == null;
	}

	/**
	 * The default transition has a null source, so it passes the source check from any current
	 * state.
	 */
	private void executeTransition(final Transition<StateT, EventT, ActionParamT> transition, final ActionParamT actionData)
	{
		checkState(currentState.equals(transition.source) || hasNoSource(transition));

		performTransition(currentState, transition, transition.destination, actionData);
	}

	private void performTransition(
		final StateT currentState,
		final Transition<StateT, EventT, ActionParamT> transition,
		final StateT newState,
		final ActionParamT actionData)
	{
		// A null destination means stay: neither onExit nor onEnter runs, only the action. A
		// transition back to the same state still counts as a change, so that state's onExit and
		// onEnter both run.
		final boolean stateChanged = newState != null;

		if (stateChanged)
			leaveState(currentState);
		// The order is old onExit, then the action, then new onEnter, so the action runs while
		// getCurrentState returns null.
		runAction(transition, actionData);
		if (stateChanged)
			enterState(newState);
	}

	/**
	 * currentState is set only after onEnter returns, so a throwing onEnter leaves the field as it
	 * was. The exception is logged and rethrown unchecked with the machine name and the state.
	 */
	private void enterState(final StateT state)
	{
		try
		{
			state.onEnter();
		}
		catch (Exception e)
		{
			final String error = String.format("%s: Exception while entering state:%s", name, state);
			LOG.error(error, e);
			throw new RuntimeException(error, e);
		}
		currentState = state;
	}

	/**
	 * Uses the same wrapping as enterState. currentState is cleared only if onExit returns
	 * normally.
	 */
	private void leaveState(final StateT state)
	{
		try
		{
			state.onExit();
		}
		catch (Exception e)
		{
			final String error = String.format("%s: Exception while leaving state:%s", name, state);
			LOG.error(error, e);
			throw new RuntimeException(error, e);
		}
		currentState = null;
	}

	private void runAction(
			final Transition<StateT, EventT, ActionParamT> transition, final ActionParamT actionData)
	{
		// A transition without an action is skipped. For a state-changing transition, action
		// failures are logged and rethrown after onExit has already run.
		if (transition.action != null)
		{
			try
			{
				transition.action.accept(actionData);
			}
			catch (Exception e)
			{
				final String error = String.format("%s: Exception while executing action for transition:%s", name, transition);
				LOG.error(error, e);
				throw new RuntimeException(error, e);
			}
		}
	}
}
