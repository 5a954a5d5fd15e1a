/*
 * Hierarchical state machine that keeps the active states as a stack, with the root at the bottom
 * and the innermost state on top. A tree of state classes decides which class may sit directly
 * inside which. An event is offered to each state from the innermost outward, and the first
 * present transition runs. Moves compute the states to exit and enter from the classes' paths in
 * the tree.
 */
package tv.velbedex.hfsm;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Function;
import quince.Objects;
import quince.Optional;
import quince.Pair;
import quince.Preconditions;
import quince.UnmodifiableSet;
import quince.Verify;

/**
 * Simple flexible state machine implementation
 */
public class HFSM<E> {

    private static final Logger logger = LoggerFactory.getLogger(HFSM.class);
    /**
     * The first element is always RootState and the last is the current state. Each element's
     * class is a child in stateTree of the class of the element before it.
     */
    private final LinkedList<State<E>> states = new LinkedList<>();
    /**
     * Guards handle against reentry from inside onEvent or a transition, and against concurrent
     * calls. A second call fails checkState.
     */
    private final AtomicBoolean handlingEvent = new AtomicBoolean();
    private final Tree<Class<? extends State>> stateTree;
    private final String stateMachineName;

    public HFSM(String stateMachineName, Set<Tree<Class<? extends State>>> trees, List<State<E>> initialState) {
        this.stateMachineName = stateMachineName;
        RootState rootState = new RootState();
        // The given trees become children of the root's class, so the set {A{B}} yields
        // Root{A{B}}.
        this.stateTree = Tree.tree(rootState.getClass(), trees);
        // Each class may appear only once, because pathTo returns the first match and the move
        // paths rely on one position per class.
        checkStateTree(stateTree);

        states.addLast(rootState);
        for (State<E> state : initialState) {
            // States are entered in list order, and each one must be a child of the one before it.
            // With tree Root{A{B}}, the list [a, b] is accepted and [b] is rejected.
            enterState(state);
        }
    }

    public void handle(E event) {
        Preconditions.checkState(handlingEvent.compareAndSet(false, true));
        try {
            // An absent result passes the event to the enclosing state. RootState always returns
            // stay, so the loop ends at the root at the latest.
            for (Iterator<State<E>> iterator = states.descendingIterator(); iterator.hasNext(); ) {
                State<E> state = iterator.next();
                Optional<? extends StateTransition<E>> transition = state.onEvent(event);
                if (transition.isPresent()) {
                    transition.get();
                    // Only the first transition found is executed. stay executes nothing but still
                    // consumes the event.
                    transition.get().execute(this);
                    return;
                }
            }
        } catch (RuntimeException e) {
            logger.error("{}: Exception while handling event {} ", this, event, e);
            throw e;
        } finally {
            // The flag is reset even when a state throws, so later events can still be handled.
            Preconditions.checkState(handlingEvent.compareAndSet(true, false));
        }
    }

    /**
     * Will move to targetState by first closing the states that need to be exited and then entering the states that
     * need to be entered.
     */
    void moveToState(Class<? extends State> targetClass, @Nullable State<E> targetState) {
        // Example: current path Root>A>B and target C under A give paths [A,B] and [A,C]. They
        // share one leading element, so up is [B] and down is [C].
        final Pair<List<Class<? extends State>>, List<Class<? extends State>>> path = prepareMoveToState(targetClass);
        final List<Class<? extends State>> pathUp = path.getLeft();
        final List<Class<? extends State>> pathDown = path.getRight();
        if (targetState == null) {
            // With only a class, the target must be an ancestor of the current state, so the move
            // only exits states.
            Preconditions.checkArgument(pathDown.isEmpty(), "%s: Can't move to state \"%s\" because of uninitialized parent states: %s",
                    this, targetClass, pathDown);
            exitStates(pathUp);
        } else {
            // With an instance, the move may exit any number of states but must then enter exactly
            // one child, whose class matches the instance's class.
            Preconditions.checkArgument(pathDown.size() == 1, "%s: Can only move one state down (after any number of states up) when given a state instance: targetState:%s pathDown:%s", this, targetState, pathDown);
            Preconditions.checkArgument(Objects.equal(pathDown.get(0), targetState.getClass()));
            exitStates(pathUp);
            enterState(targetState);
        }
    }

    private Pair<List<Class<? extends State>>, List<Class<? extends State>>> prepareMoveToState(Class<? extends State> targetClass) {
        // Moving to the current state's own class is rejected; stay is the way to remain in place.
        Preconditions.checkArgument(!Objects.equal(targetClass, currentState().getClass()));
        Pair<List<Class<? extends State>>, List<Class<? extends State>>> path = stateTree.path(currentState().getClass(), targetClass);
        Object[] logArgs = {this, targetClass, path};
        return path;
    }

    private State<E> currentState() {
        return states.getLast();
    }

    /**
     * Extract the classes from a list of states.
     */
    private static <E> List<Class<? extends State>> getStateClasses(List<State<E>> states) {
        final List<Class<? extends State>> classes = new LinkedList<>();
        for (State<E> state : states) {
            classes.add(state.getClass());
        }
        return Collections.unmodifiableList(classes);
    }

    /**
     * Notifying state about transition on entering
     */
    private void enterState(State<E> state) {
        // The same instance, by equals, cannot be active twice.
        Preconditions.checkArgument(!states.contains(state));
        // The class list starts with RootState.class, which matches the root node itself, so
        // getTree walks down from there to the current innermost node. The new class must be that
        // node's direct child.
        Preconditions.checkArgument(stateTree.getTree(getStateClasses(states)).hasChild(state.getClass()));
        states.addLast(state);
        state.onEnter();
    }

    /**
     * Exits the given states in order
     */
    private void exitStates(List<Class<? extends State>> pathUp) {
        for (Class<? extends State> stateClass : pathUp) {
            exitState(stateClass);
        }
    }

    /**
     * Notifying state on exit transition
     */
    private void exitState(Class<? extends State> targetClass) {
        // pathUp runs from the innermost state outward, so each class must match the state
        // currently on top. onExit is called before the state is removed.
        Preconditions.checkArgument(Objects.equal(targetClass, currentState().getClass()));
        currentState().onExit();
        states.removeLast();
    }

    private static void checkStateTree(Tree<Class<? extends State>> stateTree) {
        final List<Class<? extends State>> states = new LinkedList<>();
        stateTree.foreach(new Function<Class<? extends State>, Void>() {
            @Override public final Void apply(@Nullable Class<? extends State> state) {
                states.add(Verify.verifyNotNull(state));
                return null;
            }
        });
        List<Class<? extends State>> unmodifiableStates = Collections.unmodifiableList(states);
        // Compares the list size with its set size. For example, [Root, A, A] gives 3 versus 2 and
        // is rejected.
        Preconditions.checkArgument(unmodifiableStates.size() == UnmodifiableSet.copyOf(unmodifiableStates).size(), "There are duplicate states in the state tree: %s", unmodifiableStates);
    }

    @Override
    public String toString() {
        return HFSM.class.getSimpleName() + "{" +
                "stateMachineName='" + stateMachineName + '\'' +
                ", currentState=" + currentState() +
                "}";
    }

    /**
     * Paths never contain the root class, because pathTo leaves out the root's own value. As a
     * result, ordinary moves never call this onExit.
     */
    class RootState extends State<E> {
        @Override
        protected Optional<? extends StateTransition<E>> onEvent(E event) {
            logger.warn("{}: Unhandled event \"{}\" in state \"{}\"", this, event, states);
            return stay;
        }

        @Override
        protected void onExit() {
            throw new IllegalStateException("Exiting from root state");
        }
    }
}
