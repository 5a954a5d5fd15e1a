/*
 * Builds an HFSM over a tree with Outer as root and Left and Right as its children, starting in
 * Outer and then Left. It checks the enter and exit order that three events produce. Each state
 * logs its enter and exit to one static list, which is cleared at the start of the test.
 */
package tv.velbedex.hfsm;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import quince.Optional;

public class HFSMTest {

    private static final List<String> log = new ArrayList<>();

    static class Logged extends State<String> {
        @Override protected void onEnter() { log.add("enter " + name); }
        @Override protected void onExit() { log.add("exit " + name); }
        /**
         * Returning unhandled lets the event reach Outer, as the expected log shows for events
         * sent while Left or Right is active.
         */
        @Override protected Optional<? extends StateTransition<String>> onEvent(String event) { return unhandled; }
    }

    static class Outer extends Logged {
        @Override protected Optional<? extends StateTransition<String>> onEvent(String event) {
            // goTo is given a new state instance here and a state class on the next line, so both
            // forms are exercised.
            if (event.equals("next")) return goTo(new Right());
            if (event.equals("back")) return goTo(Outer.class);
            if (event.equals("stop")) return die;
            return unhandled;
        }
    }
    static class Left extends Logged {}
    static class Right extends Logged {}

    @Test
    public void transitionsExitAndEnterOnlyTheStatesOffTheCommonPath() {
        log.clear();
        // The tree's type uses the raw State class, which needs the unchecked and rawtypes
        // suppression.
        @SuppressWarnings({"unchecked", "rawtypes"})
        HFSM<String> hfsm = new HFSM<String>("test",
                Collections.singleton(Tree.<Class<? extends State>>tree(Outer.class, Tree.<Class<? extends State>>tree(Left.class), Tree.<Class<? extends State>>tree(Right.class))),
                Arrays.<State<String>>asList(new Outer(), new Left()));

        hfsm.handle("next");   // handled by Outer, from Left: sibling move
        hfsm.handle("back");   // up to the active ancestor: Outer stays
        hfsm.handle("stop");   // die: everything exits

        // Construction enters Outer then Left; "next" exits Left and enters Right while Outer
        // stays; "back" logs nothing since Outer is already active; "stop" exits Right, then
        // Outer, innermost first.
        assertEquals(Arrays.asList("enter Outer", "enter Left", "exit Left", "enter Right", "exit Right", "exit Outer"), log);
    }
}
