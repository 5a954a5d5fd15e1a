/*
 * Contract for a deduplicating item list with separate pending and committed sizes.
 */
package tv.velbedex.list.dataset;

import java.util.List;

public interface IDataSet<T> {
	int getSize();

	int getCommittedSize();

	boolean addItem(T item);

	int addItems(List<T> list);

	T getItem(int position);

	long getItemId(int position);

	void commit();

	void clear();
}
