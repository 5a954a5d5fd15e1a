/*
 * Checks the binding library's notification rules. A Binder subscription delivers through the
 * given executor and stops after unsubscribe, and an equal value causes no notification.
 * PropertyAdapters.pair emits a new pair on each source change, and an event listener can
 * unsubscribe during its own notification without hiding the listeners after it.
 */
package tv.velbedex.binding;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;

import quince.ImmutablePair;

import tv.velbedex.binding.adapter.PropertyAdapters;

public class BinderTest {

    @Test
    public void propertyChangesReachTheListenerThroughTheExecutorUntilUnsubscribed() {
        final List<Runnable> queued = new ArrayList<>();
        // Queues commands instead of running them, so the test decides when listeners run and can
        // count what was handed over.
        final Executor executor = new Executor() {
            @Override public void execute(Runnable command) {
                queued.add(command);
            }
        };
        final List<String> seen = new ArrayList<>();
        Property<String> property = SimpleProperty.create("idle");
        Binder binder = new Binder();
        binder.subscribe(property, new ChangeListener<String>() {
            @Override public void onChange(String value) {
                seen.add(value);
            }
        }, executor);

        property.set("playing");
        property.set("playing");  // equal value: no notification
        assertEquals(0, seen.size());  // nothing runs outside the executor
        for (Runnable r : queued) r.run();
        // The first entry is the value the property held at subscribe time. So subscribing queues
        // one delivery of the current value, plus one per change.
        assertEquals(Arrays.asList("idle", "playing"), seen);

        binder.unsubscribe();
        property.set("stopped");
        // Still two: the change after unsubscribe handed nothing to the executor.
        assertEquals(2, queued.size());
    }

    @Test
    public void pairFollowsBothSources() {
        Property<Boolean> a = SimpleProperty.create(false);
        Property<Boolean> b = SimpleProperty.create(true);
        ReadonlyProperty<ImmutablePair<Boolean, Boolean>> pair = PropertyAdapters.pair(a, b);
        final List<ImmutablePair<Boolean, Boolean>> seen = new ArrayList<>();
        pair.subscribe(new ChangeListener<ImmutablePair<Boolean, Boolean>>() {
            @Override public void onChange(ImmutablePair<Boolean, Boolean> value) {
                seen.add(value);
            }
        });
        a.set(true);
        b.set(false);
        // Three pairs: the initial one at subscribe, then one per set, each carrying both current
        // values.
        assertEquals(Arrays.asList(ImmutablePair.of(false, true), ImmutablePair.of(true, true), ImmutablePair.of(true, false)), seen);
        assertEquals(ImmutablePair.of(true, false), pair.get());
    }

    @Test
    public void aListenerMayUnsubscribeItselfWhileBeingNotified() {
        final List<String> seen = new ArrayList<>();
        SimpleEvent event = SimpleEvent.create();
        final ListenerHandle[] once = new ListenerHandle[1];
        once[0] = event.subscribe(new EventListener() {
            @Override public void onEvent() {
                seen.add("once");
                once[0].unsubscribe();
            }
        });
        event.subscribe(new EventListener() {
            @Override public void onEvent() {
                seen.add("always");
            }
        });
        event.fire();
        event.fire();
        // The first fire runs both listeners in order, even though the first one removes itself
        // midway; the second fire reaches only the remaining listener.
        assertEquals(Arrays.asList("once", "always", "always"), seen);
    }
}
