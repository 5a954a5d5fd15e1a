/*
 * Base adapter for rows that are ItemView instances: it reuses or inflates the row view, then
 * hands the item to the view's setData, leaving the layout choice to subclasses.
 */
package tv.velbedex.list.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import tv.velbedex.list.view.ItemView;

public abstract class ItemViewAdapter<T, V extends ItemView<T>> extends VelbedexBaseAdapter<T, V> {

	public ItemViewAdapter(final Context context, final ListStateCallback listStateCallback) {
		super(context, listStateCallback);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected V createView(final int position, final T item, View convertView, final ViewGroup parent) {
		if (convertView instanceof ItemView) {
			ItemView<T> refView = (ItemView<T>) convertView;
			// Drops the image request still keyed by the recycled row's previous thumbnail URL
			// before the row is rebound to another item.
			imageLoader.removeRequest(refView.getThumbnailUrl());
		}
		final ItemView<T> data = (ItemView<T>) convertView(convertView, parent, item);
		data.setData(item);
		return (V) data;
	}
}
