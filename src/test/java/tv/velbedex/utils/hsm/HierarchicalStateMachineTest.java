/*
 * Drives a small HierarchicalStateMachine on the main looper and records state entries and exits,
 * one handled message and the quit callback in a shared log. The states nest as root over idle and
 * running, with live under running. GO moves idle to running and running to live. A PAUSE in live
 * is deferred and then handled by running, which sends the machine back to idle.
 */
package tv.velbedex.utils.hsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HierarchicalStateMachineTest {

    private static final int GO = 1, PAUSE = 2;
    /**
     * Shared by every state of a Machine, so the test reads one ordered trace.
     */
    private final List<String> log = new ArrayList<>();

    /**
     * Logs each enter and exit under the state's name, so every state's transitions show up
     * without code of its own.
     */
    class Logged extends HierarchicalState {
        @Override protected void enter() { log.add("enter " + getName()); }
        @Override protected void exit() { log.add("exit " + getName()); }
    }

    class Machine extends HierarchicalStateMachine {
        final Logged root = new Logged();
        final Logged idle = new Logged() {
            @Override protected boolean processMessage(Message msg) {
                // Returning NOT_HANDLED passes the message on to the parent state.
                if (msg.what != GO) return NOT_HANDLED;
                transitionTo(running);
                return HANDLED;
            }
        };
        final Logged running = new Logged() {
            @Override protected boolean processMessage(Message msg) {
                if (msg.what == GO) {
                    transitionTo(live);
                    return HANDLED;
                }
                if (msg.what != PAUSE) return NOT_HANDLED;
                log.add("running got pause");
                transitionTo(idle);
                return HANDLED;
            }
        };
        final Logged live = new Logged() {
            @Override protected boolean processMessage(Message msg) {
                if (msg.what != PAUSE) return NOT_HANDLED;
                // The PAUSE is kept and delivered again after the transition, when running is the
                // current state.
                deferMessage(msg);
                transitionTo(running);  // an active parent: only live exits
                return HANDLED;
            }
        };

        /**
         * States are named before being added and parents are added before their children. The
         * initial state is set before start.
         */
        Machine() {
            super("test", Looper.getMainLooper());
            root.setName("root");
            idle.setName("idle");
            running.setName("running");
            live.setName("live");
            addState(root);
            addState(idle, root);
            addState(running, root);
            addState(live, running);
            setInitialState(idle);
        }

        @Override protected void quitting() {
            log.add("quitting");
        }
    }

    @Test
    public void transitionsDeferredMessagesAndQuit() {
        Machine machine = new Machine();
        // Starting enters root and then idle, the first two lines of the trace.
        machine.start();
        machine.sendEmptyMessage(GO);
        shadowOf(Looper.getMainLooper()).idle();
        // One GO took idle to running, with idle's exit logged before running's entry.
        assertEquals(machine.running, machine.getCurrentState());

        // Three items are queued before any of them runs. GO takes running into live; then the
        // PAUSE is deferred by live, handled by running and ends in idle. Finally quit exits idle
        // and root and calls quitting.
        machine.sendEmptyMessage(GO);
        machine.sendEmptyMessage(PAUSE);
        machine.quit();
        shadowOf(Looper.getMainLooper()).idle();

        // Leaving live for its active parent exits only live, and no second 'enter running'
        // follows.
        assertEquals(Arrays.asList("enter root", "enter idle", "exit idle", "enter running", "enter live",
                "exit live", "running got pause", "exit running", "enter idle",
                "exit idle", "exit root", "quitting"), log);
        // After quitting, no state is current.
        assertNull(machine.getCurrentState());
    }
}
