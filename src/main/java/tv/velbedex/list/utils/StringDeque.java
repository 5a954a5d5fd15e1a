/*
 * A fixed-capacity ring of distinct strings where each new one overwrites the slot after the last
 * one written, returning the string it pushed out.
 */
package tv.velbedex.list.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StringDeque {
    private final int mQueueSize;
    private final List<String> queue;
    private int index;

    public StringDeque(int size) {
        mQueueSize = size;
        // Pre-filled with nulls so every slot can be read and replaced; size reports this
        // capacity, not the count held.
        queue = new ArrayList<String>(Collections.<String>nCopies(mQueueSize, null));
    }

    public String add(String id) {
        String removed = null;
        // A string already held is ignored and null is returned.
        if (!queue.contains(id)) {
            removed = queue.get(index);
            queue.set(index, id);
            index++;
            if (index >= mQueueSize)
                index = 0;
        }
        return removed;
    }

    public boolean contains(String id) {
        return queue.contains(id);
    }

    public int size() {
        return mQueueSize;
    }

    public void clear() {
        Collections.fill(queue, null);
    }

    public void remove(String id) {
        int index = queue.indexOf(id);
        if (index >= 0) queue.set(index, null);
    }
}
