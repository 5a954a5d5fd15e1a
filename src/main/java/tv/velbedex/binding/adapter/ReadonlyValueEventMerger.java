package tv.velbedex.binding.adapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import javax.annotation.Nullable;

import tv.velbedex.binding.ListenerHandle;
import tv.velbedex.binding.ReadonlyValueEvent;
import tv.velbedex.binding.ValueEventListener;

/**
 * Read-only value event that fires whenever any of the given events fires. A subscribe is passed
 * on to every event of the list as it is at subscribe time; the list is kept, not copied.
 */
public class ReadonlyValueEventMerger<T, R extends ReadonlyValueEvent<T>> implements ReadonlyValueEvent<T> {

    private final List<R> events;

    public ReadonlyValueEventMerger(List<R> events) {
        this.events = events;
    }

    @Override public ListenerHandle subscribe(ValueEventListener<T> listener) {
        return subscribe(listener, null);
    }

    @Override public ListenerHandle subscribe(ValueEventListener<T> listener, @Nullable Executor executor) {
        final List<ListenerHandle> handles = new ArrayList<ListenerHandle>(events.size());
        for (R event : events) {
            handles.add(event.subscribe(listener, executor));
        }
        return new ListenerHandle() {
            @Override public void unsubscribe() {
                for (ListenerHandle handle : handles) {
                    handle.unsubscribe();
                }
            }
        };
    }

}
