/*
 * An ordered, duplicate-free list of items with a two-phase view. Adds go to the list at once, but
 * the committed size moves only when commit runs. A parallel hash set answers "already present?"
 * in constant time, and the list keeps order and positions. clear only marks a pending reset that
 * commit carries out. Any items added between clear and commit are wiped with the rest.
 */
package tv.velbedex.list.dataset;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSet<T> implements IDataSet<T> {
	private static final Logger logger = LoggerFactory.getLogger(DataSet.class);

	/**
	 * Keeps insertion order for position-based access; itemSet must always hold the same elements.
	 */
	private final ArrayList<T> items = new ArrayList<T>();
	private final HashSet<T> itemSet = new HashSet<T>();

	/**
	 * Size as of the last commit; getSize may be larger while uncommitted adds exist.
	 */
	private int count = 0;
	private boolean clearPending = false;

	public DataSet() {
	}

	@Override
	public final int getSize() {
		return items.size();
	}

	@Override
	public final int getCommittedSize() {
		return count;
	}

	/**
	 * Add single item to list
	 *
	 * @param item
	 * @return <code>true</code> if <code>item</code> is actually added, or <code>false</code> if item was already known (equals to existing item).
	 */
	@Override
	public boolean addItem(T item) {
		boolean result;
		if (!itemSet.contains(item)) {
			itemSet.add(item);
			items.add(item);
			result = true;
		} else result = false;
		return result;
	}

	@Override
	public int addItems(List<T> list) {
		// Local counter of newly added items, separate from the committed-size field.
		int count = 0;
		for (int i = 0, max = list.size(); i < max; i++) {
			T item = list.get(i);
			if (!itemSet.contains(item)) {
				itemSet.add(item);
				items.add(item);
				count++;
			} else {
				// Duplicates are skipped and logged only by hash code, not by value.
				logger.warn("Duplicate item: {}", item.hashCode());
			}
		}
		Integer.valueOf(count);
		return count;
	}


	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Position ids are the item's hashCode widened to long, so equal items yield equal ids.
		return items.get(position).hashCode();
	}

	@Override
	public void commit() {
		// The deferred clear runs first, so the committed size becomes the size of whatever was
		// added after it.
		if (clearPending) {
			items.clear();
			itemSet.clear();
			clearPending = false;
		}

		count = items.size();
	}

	@Override
	public void clear() {
		clearPending = true;
	}


	public void updateItem(T item) {
		// Only items already present are updated. indexOf finds the stored element by equals, and
		// set swaps in the new instance at the same position.
		if (itemSet.contains(item)) {
			int index = items.indexOf(item);
			items.set(index, item);

			// HashSet.add keeps an existing equal element, so the old one is removed first to make
			// the set hold the new instance too.
			itemSet.remove(item);
			itemSet.add(item);
		}
	}

	public void removeItem(T item) {
		int index = items.indexOf(item);
		// Shrinks the committed size only when the item sat within the committed range, e.g. count
		// 5 and index 2 gives 4; an item at index 6, added after the last commit, leaves count at
		// 5.
		if (index >= 0 && index < count) count--;
		items.remove(item);
		itemSet.remove(item);
	}

}
