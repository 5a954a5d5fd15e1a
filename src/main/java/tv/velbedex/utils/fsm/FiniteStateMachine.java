package tv.velbedex.utils.fsm;

import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple finite state machine implementation.
 * <p>
 * The object does not have a worker-thread. The code using the
 * state machine is responsible to start and stop it.
 * The method to start the state machine is: {@link #start()}
 * The method to stop the state machine is: {@link #stop()}
 * The initial state does not have to be the same as the end state.
 * The methods of {@link State} are called in this order. {@link State#onEnter()},
 * {@link State#onExit()}.
 * It's ok to start and to stop the state machine in the same state.
 * <p>
 * For the same current state, an event must have exactly one matching transition.
 * You can define a fallback transition, which is applied if there is no matching transition
 * registered.
 */
public final class FiniteStateMachine<StateT extends State, EventT, ActionParamT> {

	private static final Logger logger = LoggerFactory.getLogger(FiniteStateMachine.class);

	/**
	 * The State instance we are currently in.
	 */
	private StateT currentState;

	/**
	 * Holder variable in case some code calls any of the apply methods from a
	 * {@link State} instance or an {@link Action} instance.
	 */
	private EventT deferredEvent = null;

	/**
	 * Holder variable in case some code calls any of the apply methods from a
	 * {@link State} instance or an {@link Action} instance.
	 */
	private ActionParamT deferredEventParam = null;

	/**
	 * Indicates that we are busy applying an event.
	 */
	private boolean transitioning = false;

	/**
	 * A helper function to return the source state of a transition.
	 */
	private final Function<Transition<StateT, EventT, ActionParamT>, StateT> transitionSource
			= new Function<Transition<StateT, EventT, ActionParamT>, StateT>() {
		@Override
		public StateT apply(final Transition<StateT, EventT, ActionParamT> transition) {
			return transition.source;
		}
	};

	/**
	 * A helper function to return the event associated with a transition.
	 */
	private final Function<Transition<StateT, EventT, ActionParamT>, EventT> transitionEvent
			= new Function<Transition<StateT, EventT, ActionParamT>, EventT>() {
		@Override
		public EventT apply(final Transition<StateT, EventT, ActionParamT> transition) {
			return transition.event;
		}
	};

	/** The instance name for logging purposes only. */
	private final String name;

	/** The user defined state the state machine starts in. */
	private final StateT startState;

	/** The user defined state the state machine is in after executing last event. */
	private final StateT endState;

	/** The user defined transitions used for this state machine instance. */
	private final List<Transition<StateT, EventT, ActionParamT>> transitions;

	/** The user defined optional fallback-transition to be used in case someone tries to apply an unknown event. */
	private final Transition<StateT, EventT, ActionParamT> fallbackTransition;

	/**
	 * Constructor for builder...
	 * @param name passed by builder
	 * @param startState
	 * @param endState
	 * @param transitions
	 * @param fallbackTransition
	 */
	FiniteStateMachine(final String name, final StateT startState, final StateT endState,
			final List<Transition<StateT, EventT, ActionParamT>> transitions,
			final Transition<StateT, EventT, ActionParamT> fallbackTransition) {
		// The identity hash code is appended so that machines built with the same name can be told
		// apart in logs, e.g. "player" becomes "player-12345678".
		this.name = String.format("%s-%d", name, System.identityHashCode(this));
		this.startState = startState;
		this.endState = endState;
		this.transitions = transitions;
		this.fallbackTransition = fallbackTransition;
	}

	/**
	 * Start the state machine.
	 * If anything goes wrong during starting the state machine, it throws an exception.
	 * <p>
	 * Use this method to cause the state machine to enter it's initial state.
	 * 
	 * @return the start state.
	 */
	public synchronized StateT start() {
		logger.debug("{}: Starting state machine with starting state:{}", this.name, this.startState);
		// A non-null current state means the machine is running. stop() clears it again, so a
		// stopped machine may be started again.
		Preconditions.checkState(this.currentState == null);
		enterState(this.startState);
		return this.currentState;
	}

	/**
	 * Stop the state machine.
	 */
	public synchronized void stop() {
		logger.debug("{}: Stopping state machine in state:{}", this.name, this.currentState);
		// Stopping is only allowed in the end state, compared with equals(). onExit() of that
		// state runs and the current state becomes null.
		Preconditions.checkState(Objects.equal(this.currentState, this.endState));
		exitState(this.currentState);
	}

	/**
	 * Gets the current state.
	 * 
	 * @return current state.
	 */
	public synchronized StateT getCurrentState() {
		return this.currentState;
	}

	/**
	 * Apply an event to the state machine.<br/>
	 * Do not call this from within {@link State}s nor from within {@link Action}s; use
	 * {@link #applyDeferred(Object, Object)} there.
	 * 
	 * @param event
	 *            the event to apply.
	 * @param param
	 *            the event parameter.
	 * @return current state after event has been handled.
	 */
	public synchronized StateT apply(final EventT event, final ActionParamT param) {
		logger.debug("{}: Applying event:{} with param:{} in state:{}", this.name, event, param, this.currentState);
		Preconditions.checkNotNull(event);
		// This flag is set while a transition runs. Re-entrant calls from onEnter(), onExit() or
		// an action would otherwise nest transitions inside one another.
		Preconditions.checkState(!this.transitioning, "You are applying an event from State.onEnter(), State.onExit() or Transition.action.apply(). Use applyDeferred() in these cases");

		StateT resultState = applyEvent(event, param);
		// Deferred events run one at a time, each after the previous transition has fully
		// finished. Each one may register one more event, and the loop continues until none is
		// left. The returned state is the state after the last of them.
		while (this.deferredEvent != null) {
			logger.debug("{}: Applying deferred event:{} with param:{} in state:{}", this.name, this.deferredEvent, this.deferredEventParam, this.currentState);
			// The deferred slot is copied and cleared first, so the next applyDeferred() call made
			// during this transition finds it empty.
			final EventT deferredEvent = this.deferredEvent;
			final ActionParamT deferredEventParam = this.deferredEventParam;
			this.deferredEvent = null;
			this.deferredEventParam = null;
			resultState = applyEvent(deferredEvent, deferredEventParam);
			logger.debug("{}: By deferred event, transitioned to state:{}", this.name, resultState);
		}
		logger.debug("{}: Transitioned to state:{}", this.name, resultState);
		return resultState;
	}

	/**
	 * Apply an event to the state machine from the registered state and transition classes.
	 * This method MUST ONLY be called from within the methods:
	 * <ul><li>{@link Action#apply(Object)}</li>
	 * <li>{@link State#onEnter()}</li>
	 * <li>{@link State#onExit()}</li></ul>
	 * Use this method to chain on event to a running transition.
	 * 
	 * @param event
	 *            the event to apply.
	 * @param param
	 *            the event parameter.
	 */
	public synchronized void applyDeferred(EventT event, ActionParamT param) {
		logger.debug("{}: Registering deferred event:{} with param:{} in state:{}", this.name, event, param, this.currentState);
		Preconditions.checkNotNull(event);
		// Only one event can be deferred per running transition. A second registration fails with
		// IllegalStateException.
		Preconditions.checkState(this.transitioning);
		Preconditions.checkState(this.deferredEvent == null);
		Preconditions.checkState(this.deferredEventParam == null);
		this.deferredEvent = event;
		this.deferredEventParam = param;
	}


	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if (this.currentState != null) {
			logger.error("{}: State machine was not stopped! Currently in state:{}", this.name, this.currentState);
		}
	}

	private StateT applyEvent(final EventT event, final ActionParamT param) {
		Preconditions.checkState(!this.transitioning);
		this.transitioning = true;
		logger.trace("{}: Entering transitioning mode", this.name);
		try {
		// The transitions are filtered first by source equal to the current state, then by an
		// event equal to the given one.
		final Collection<Transition<StateT, EventT, ActionParamT>> transitionsFromCurrentState
				= Collections2.filter(this.transitions, Predicates.compose(Predicates.equalTo(this.currentState), this.transitionSource));
		final Collection<Transition<StateT, EventT, ActionParamT>> matchingTransitions
				= Collections2.filter(transitionsFromCurrentState, Predicates.compose(Predicates.equalTo(event), this.transitionEvent));
		if (matchingTransitions.isEmpty()) {
			logger.debug("{}: No matching transition found. Using fallback transition", this.name);
			// An event with no transition from the current state is an IllegalStateException
			// unless a fallback was set.
			Preconditions.checkState(this.fallbackTransition == null ? false : true);
			applyTransition(this.fallbackTransition, param);
		} else {
			logger.trace("{}: Found matching transition", this.name);
			// The builder accepts duplicate source and event pairs. Ambiguity is detected only
			// here, when such an event is applied.
			Preconditions.checkState(matchingTransitions.size() == 1 ? true : false);
			applyTransition(matchingTransitions.iterator().next(), param);
		}
		} finally {
			this.transitioning = false;
		}
		logger.trace("{}: Leaving transitioning mode", this.name);
		return this.currentState;
	}

	/**
	 * The fallback transition is the only transition with a null source state.
	 * 
	 * @param transition
	 *            the transition to be checked.
	 * 
	 * @return <tt>true</tt> if we have a fallback-transition.
	 */
	private static boolean fallbackTransition(Transition<?, ?, ?> transition) {
		return transition.source == null;
	}

	private void applyTransition(Transition<StateT, EventT, ActionParamT> transition, final ActionParamT param) {
		// The fallback transition has a null source, so it is accepted from any state.
		Preconditions.checkState(this.currentState.equals(transition.source) || fallbackTransition(transition));
		applyTransition(this.currentState, transition, transition.destination, param);
	}

	/**
	 * The order is onExit of the source, then the action, then onEnter of the destination. While
	 * the action runs, the current state is null. With no destination, neither onExit nor onEnter
	 * runs and the current state is left as it was.
	 */
	private void applyTransition(final StateT src, final Transition<StateT, EventT, ActionParamT> transition, final StateT dst, final ActionParamT param) {
		logger.trace("{}: Applying transition:{} from state:{} to state:{} with param:{}", this.name, transition, src, dst, param);
		boolean hasDestination = (dst != null);
		if (hasDestination) {
			exitState(src);
		}
		applyTransitionAction(transition, param);
		if (hasDestination) {
			enterState(dst);
		}
	}

	private void enterState(final StateT state) {
		logger.trace("{}: Executing onEnter of state:{}", this.name, state);
		try {
			state.onEnter();
		} catch (final Exception e) {
			final String msg = String.format("%s: Exception while entering state:%s", this.name, state);
			logger.error(msg, e);
			throw new RuntimeException(msg, e);
		}
		// The state becomes current only after onEnter returns. If onEnter throws, the current
		// state stays null. The exception is rethrown as a RuntimeException.
		this.currentState = state;
		logger.trace("{}: Executed onEnter of state:{}.", this.name, state);
	}

	private void exitState(final StateT state) {
		logger.trace("{}: Executing onExit of state:{}", this.name, state);
		try {
			state.onExit();
		} catch (final Exception e) {
			final String msg = String.format("%s: Exception while leaving state:%s", this.name, state);
			logger.error(msg, e);
			throw new RuntimeException(msg, e);
		}
		// Between onExit and the next onEnter there is no current state.
		this.currentState = null;
		logger.trace("{}: Executed onExit of state:{}.", this.name, state);
	}

	private void applyTransitionAction(final Transition<StateT, EventT, ActionParamT> transition, final ActionParamT param) {
		if (transition.action != null) {
			logger.trace("{}: Executing action of transition:{}", this.name, transition);
			try {
				transition.action.accept(param);
			} catch (final Exception e) {
				final String msg = String.format("%s: Exception while executing action for transition:%s", this.name, transition);
				logger.error(msg, e);
				throw new RuntimeException(msg, e);
			}
			logger.trace("{}: Executed action of transition:{}", this.name, transition);
		}
	}

}
