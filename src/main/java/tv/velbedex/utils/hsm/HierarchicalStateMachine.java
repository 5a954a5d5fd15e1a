package tv.velbedex.utils.hsm;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hierarchical state machine running on the handler of the given looper.
 * <p>
 * States are added as a tree with {@link #addState(HierarchicalState, HierarchicalState)}. A
 * message is offered to the current state first and then to its parents, until one of them returns
 * HANDLED. A {@link #transitionTo(HierarchicalState)} made while a message is processed takes
 * effect after it: the active states that are not ancestors of the destination exit (innermost
 * first), then the inactive states on the way down to the destination enter (outermost first). A
 * transition to an active state only exits the states inside it.
 * <p>
 * {@link #quit()} sends the quit command (what == -1). When no state handles it, every active
 * state exits and {@link #quitting()} is called; later messages are dropped.
 */
public class HierarchicalStateMachine extends HierarchicalStatemachineBase {

	private static final Logger logger = LoggerFactory.getLogger(HierarchicalStateMachine.class);

	private static final int HSM_QUIT_CMD = -1;
	private static final int HSM_INIT_CMD = -2;

	/** Marks the machine's own commands, so user messages with the same codes are not taken for them. */
	private final Object commandToken = new Object();

	private final String name;
	private final Handler handler;

	/** Every added state with its parent (null for a top state). */
	private final Map<HierarchicalState, HierarchicalState> parents = new HashMap<HierarchicalState, HierarchicalState>();
	/** Active states, the outermost first and the current state last. */
	private final ArrayList<HierarchicalState> stateStack = new ArrayList<HierarchicalState>();
	private final ArrayList<Message> deferredMessages = new ArrayList<Message>();

	private HierarchicalState initialState;
	private HierarchicalState destState;
	private boolean quit;

	protected HierarchicalStateMachine(String name, Looper looper) {
		this.name = name;
		this.handler = new Handler(looper) {
			@Override
			public void handleMessage(Message msg) {
				processMessage(msg);
			}
		};
	}

	protected final void addState(HierarchicalState state) {
		addState(state, null);
	}

	protected final void addState(HierarchicalState state, HierarchicalState parent) {
		parents.put(state, parent);
	}

	protected final void setInitialState(HierarchicalState state) {
		initialState = state;
	}

	/**
	 * Enters the initial state and its parents. This runs as the first message on the handler, so
	 * the enter methods are called on the looper thread.
	 */
	public void start() {
		handler.sendMessageAtFrontOfQueue(handler.obtainMessage(HSM_INIT_CMD, commandToken));
	}

	/**
	 * Queues the quit command behind the messages already sent.
	 */
	public final void quit() {
		handler.sendMessage(handler.obtainMessage(HSM_QUIT_CMD, commandToken));
	}

	/**
	 * Called on the looper thread once the machine has quit, after every state has exited.
	 */
	protected void quitting() {
	}

	/**
	 * Sets the destination of the transition made after the current message has been processed.
	 * A later call before that replaces the destination.
	 */
	protected final void transitionTo(HierarchicalState destState) {
		this.destState = destState;
	}

	/**
	 * Keeps a copy of the message; it is put back at the front of the queue, in the order deferred,
	 * once a transition has been made.
	 */
	public final void deferMessage(Message msg) {
		Message copy = handler.obtainMessage();
		copy.copyFrom(msg);
		deferredMessages.add(copy);
	}

	/**
	 * @return the innermost active state, or null before start has run and after quitting
	 */
	protected final HierarchicalState getCurrentState() {
		return stateStack.isEmpty() ? null : stateStack.get(stateStack.size() - 1);
	}

	public final Handler getHandler() {
		return handler;
	}

	public final void sendEmptyMessage(int what) {
		handler.sendEmptyMessage(what);
	}

	private void processMessage(Message msg) {
		if (quit) {
			return;
		}
		if (msg.what == HSM_INIT_CMD && msg.obj == commandToken) {
			destState = initialState;
		} else {
			boolean handled = false;
			for (int i = stateStack.size() - 1; i >= 0 && !handled; i--) {
				handled = stateStack.get(i).processMessage(msg);
			}
			if (!handled) {
				if (msg.what == HSM_QUIT_CMD && msg.obj == commandToken) {
					cleanupAfterQuitting();
					return;
				}
				logger.debug("{}: unhandled message what={} in {}", name, msg.what, getCurrentState());
			}
		}
		performTransitions();
	}

	private void performTransitions() {
		boolean transitioned = false;
		// enter and exit may make transitions of their own; they are made in turn.
		while (destState != null) {
			final HierarchicalState dest = destState;
			destState = null;
			transitioned = true;

			final LinkedList<HierarchicalState> statesToEnter = new LinkedList<HierarchicalState>();
			HierarchicalState commonState = dest;
			while (commonState != null && !stateStack.contains(commonState)) {
				statesToEnter.addFirst(commonState);
				commonState = parents.get(commonState);
			}
			while (!stateStack.isEmpty() && getCurrentState() != commonState) {
				exitCurrentState();
			}
			for (HierarchicalState state : statesToEnter) {
				stateStack.add(state);
				state.enter();
			}
		}
		if (transitioned) {
			for (int i = deferredMessages.size() - 1; i >= 0; i--) {
				handler.sendMessageAtFrontOfQueue(deferredMessages.get(i));
			}
			deferredMessages.clear();
		}
	}

	private void exitCurrentState() {
		getCurrentState().exit();
		stateStack.remove(stateStack.size() - 1);
	}

	private void cleanupAfterQuitting() {
		destState = null;
		while (!stateStack.isEmpty()) {
			exitCurrentState();
		}
		deferredMessages.clear();
		quit = true;
		quitting();
	}
}
